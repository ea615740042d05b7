/*
 * Forwards the view and motion event from each call, with a fixed set of shared state cells, to
 * MainActivity.homeHeroCarouselHandleBannerTouch and returns its result unchanged.
 */
package com.renmeza.shengxuebao

import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import kotlin.jvm.internal.Ref

/**
 * Ref cells hold values that outlast a single event, so writes made through them stay visible to
 * later calls and to any other holder of the same cells.
 */
class BannerHostTouchHandler(private val touchDownX: Ref.FloatRef, private val touchDownY: Ref.FloatRef, private val touchDownTime: Ref.LongRef, private val cancelAutoplay: Ref.ObjectRef<() -> Unit>, private val activity: MainActivity, private val items: List<HomeBanner>, private val currentIndex: Ref.IntRef, private val bannerHost: Ref.ObjectRef<FrameLayout>, private val dotHost: Ref.ObjectRef<FrameLayout>, private val scheduleNext: Ref.ObjectRef<() -> Unit>) : Function2<View, MotionEvent, Boolean> {
    override fun invoke(view: View, event: MotionEvent): Boolean {
        return MainActivity.homeHeroCarouselHandleBannerTouch(touchDownX, touchDownY, touchDownTime, cancelAutoplay, activity, items, currentIndex, bannerHost, dotHost, scheduleNext, view, event)
    }
}
