package com.renmeza.shengxuebao

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.view.View

/**
 * Draws a dashed curve over a wider, fainter stroke of the same color. Every point is a fraction
 * of the view size, so the curve scales with any width and height.
 */
internal class MineLoginFlowLineView(context: Context) : View(context) {
    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#1F3028")
        alpha = 24
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeWidth = 14f
    }

    private val dashPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#1F3028")
        alpha = 82
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeWidth = 3f
        pathEffect = DashPathEffect(floatArrayOf(8f, 9f), 0f)
    }

    private val path = Path()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The path is rebuilt on every draw because width and height can change; reset drops the
        // previous curve.
        path.reset()
        path.moveTo(width * 0.15f, height * 0.48f)
        path.cubicTo(
            width * 0.30f,
            height * 0.15f,
            width * 0.41f,
            height * 0.70f,
            width * 0.54f,
            height * 0.46f
        )
        path.cubicTo(
            width * 0.64f,
            height * 0.30f,
            width * 0.76f,
            height * 0.31f,
            width * 0.88f,
            height * 0.62f
        )
        // The shadow goes first so the dashes are drawn on top of it.
        canvas.drawPath(path, shadowPaint)
        canvas.drawPath(path, dashPaint)
    }
}
