/*
 * Stateless decision functions for a video player screen: callers pass the current access, lock,
 * picture-in-picture and visibility flags on each call and get back booleans or a seek position.
 * Once shouldTriggerPaywall fires and the caller records the lock, it returns false, and
 * shouldHoldPaywallLock answers instead.
 */
package com.renmeza.shengxuebao

object VideoPlaybackPresentation {
    // 判断当前播放位置是否该触发付费拦截，已锁定时不再触发。
    fun shouldTriggerPaywall(
        hasFullAccess: Boolean,
        paywallRequired: Boolean,
        paywallSec: Int,
        currentPositionMs: Long,
        alreadyLocked: Boolean
    ): Boolean {
        if (hasFullAccess || !paywallRequired || alreadyLocked) return false
        // Integer division truncates, so 29999 ms counts as second 29.
        val currentSec = currentPositionMs / 1000
        // A paywallSec of zero or below locks at once, because any non-negative position matches;
        // with 30, locking starts at 30000 ms.
        return if (paywallSec <= 0) currentSec >= 0 else currentSec >= paywallSec
    }

    // 把播放位置钳回试看时长的前一秒；没有试看时长时回到开头。
    fun previewClampPositionMs(paywallSec: Int): Long {
        // With paywallSec 30 this gives 29000 ms, one second before the point where the lock is
        // triggered.
        return if (paywallSec <= 0) 0L else (paywallSec - 1L) * 1000L
    }

    // 有视频地址、正在播放且尚未处于画中画时才进入画中画。
    fun shouldEnterPictureInPicture(
        hasVideoUrl: Boolean,
        isPlaying: Boolean,
        alreadyInPictureInPicture: Boolean
    ): Boolean {
        return hasVideoUrl && isPlaying && !alreadyInPictureInPicture
    }

    // 已锁定、无完整权限且需要付费时保持付费锁。
    fun shouldHoldPaywallLock(
        hasFullAccess: Boolean,
        paywallRequired: Boolean,
        alreadyLocked: Boolean
    ): Boolean {
        return alreadyLocked && !hasFullAccess && paywallRequired
    }

    // 画中画中不显示底部导航。
    fun shouldShowBottomNavigation(
        isInPictureInPicture: Boolean,
        pageHasTabNavigation: Boolean
    ): Boolean {
        return pageHasTabNavigation && !isInPictureInPicture
    }

    // 画中画中隐藏全屏按钮。
    fun shouldShowFullscreenButton(isInPictureInPicture: Boolean): Boolean {
        return !isInPictureInPicture
    }

    // 播放器可见时使用安全窗口。
    fun shouldUseSecureWindow(isPlayerVisible: Boolean): Boolean {
        return isPlayerVisible
    }

    // 播放器可见时阻止音频播放被捕获。
    fun shouldPreventAudioPlaybackCapture(isPlayerVisible: Boolean): Boolean {
        return isPlayerVisible
    }
}
