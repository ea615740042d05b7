/*
 * Builds Android views and drawables in code and formats money and durations as display strings.
 * View and dimension helpers take a Context receiver, drawables parse color strings, and the
 * formatters are pure functions with no shared state.
 */
package com.renmeza.shengxuebao

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Scales by screen density and truncates toward zero, so 3 at density 1.5 gives 4.
 */
fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

fun View.setMargins(left: Int = 0, top: Int = 0, right: Int = 0, bottom: Int = 0) {
    // Existing margin params are reused so subclass fields survive; otherwise width and height are
    // copied, defaulting to WRAP_CONTENT when the view has no params yet.
    val lp = (layoutParams as? ViewGroup.MarginLayoutParams)
        ?: ViewGroup.MarginLayoutParams(
            layoutParams?.width ?: ViewGroup.LayoutParams.WRAP_CONTENT,
            layoutParams?.height ?: ViewGroup.LayoutParams.WRAP_CONTENT,
        )
    lp.setMargins(left, top, right, bottom)
    // Reassigning the params makes the view request a layout with the new margins.
    layoutParams = lp
}

fun View.softShadow(elevationDp: Int = 2) {
    elevation = 0f
    translationZ = 0f
}

fun rounded(color: String, radiusDp: Int, strokeColor: String? = null, strokeDp: Int = 1): GradientDrawable =
    GradientDrawable().apply {
        setColor(Color.parseColor(color))
        cornerRadius = radiusDp.toFloat()
        if (strokeColor != null) setStroke(strokeDp, Color.parseColor(strokeColor))
    }

fun gradient(start: String, end: String): GradientDrawable =
    GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        intArrayOf(Color.parseColor(start), Color.parseColor(end)),
    )

fun pageGradient(): GradientDrawable =
    GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        intArrayOf(
            Color.parseColor(Palette.BrandGlow),
            Color.parseColor(Palette.BrandWash),
            Color.parseColor(Palette.Background),
            Color.parseColor(Palette.Surface),
        ),
    )

fun Context.text(
    value: String,
    sizeSp: Float,
    color: String = Palette.Text,
    bold: Boolean = false,
    maxLines: Int = Int.MAX_VALUE,
): TextView =
    TextView(this).apply {
        text = value
        textSize = sizeSp
        setTextColor(Color.parseColor(color))
        includeFontPadding = false
        if (bold) typeface = Typeface.DEFAULT_BOLD
        // Int.MAX_VALUE means no line limit and no ellipsis; any other value cuts off with a
        // trailing ellipsis.
        if (maxLines != Int.MAX_VALUE) {
            this.maxLines = maxLines
            ellipsize = TextUtils.TruncateAt.END
        }
    }

fun Context.vbox(): LinearLayout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

fun Context.hbox(): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
}

fun moneyText(cents: Int): String {
    // Zero or negative prices show the free label instead of an amount.
    if (cents <= 0) return "免费"
    val yuan = cents / 100.0
    // Whole yuan drop decimals, so 1200 gives ¥12 while 1250 gives ¥12.50.
    return if (cents % 100 == 0) "¥${String.format("%.0f", yuan)}" else "¥${String.format("%.2f", yuan)}"
}

fun moneyAmountText(cents: Int): String {
    // Negative amounts clamp to zero and two decimals always show, so 5 gives ¥0.05.
    val safeCents = if (cents < 0) 0 else cents
    return "¥${String.format("%.2f", safeCents / 100.0)}"
}

fun durationText(seconds: Int): String {
    if (seconds <= 0) return "--:--"
    val m = seconds / 60
    val s = seconds % 60
    // Minutes are not folded into hours, so 3725 gives 62:05.
    return "%02d:%02d".format(m, s)
}
