package com.renmeza.shengxuebao

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View

internal class MineLoginTextureView(context: Context) : View(context) {
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#2A4B3A")
        alpha = 48
    }

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#07884F")
        alpha = 22
        style = Paint.Style.STROKE
        strokeWidth = 1.2f
    }

    private val path = Path()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Scaling by density keeps the dot pitch at 10dp on any screen.
        val spacing = 10f * resources.displayMetrics.density
        drawDotField(canvas, width * 0.16f, height * 0.08f, width * 0.70f, height * 0.38f, spacing)
        // Fractions below 0 or above 1 put parts of the fields and curves outside the view.
        drawDotField(canvas, width * 0.44f, height * 0.42f, width * 1.02f, height * 0.76f, spacing)

        path.reset()
        path.moveTo(-width * 0.18f, height * 0.24f)
        path.cubicTo(width * 0.30f, height * 0.16f, width * 0.44f, height * 0.39f, width * 0.98f, height * 0.34f)
        canvas.drawPath(path, linePaint)

        path.reset()
        path.moveTo(width * 0.64f, height * 0.36f)
        path.cubicTo(width * 0.46f, height * 0.46f, width * 1.02f, height * 0.50f, width * 1.18f, height * 0.58f)
        canvas.drawPath(path, linePaint)
    }

    // Draws a dot grid clipped to an elliptical area inside the given bounds.
    private fun drawDotField(
        canvas: Canvas,
        startX: Float,
        startY: Float,
        endX: Float,
        endY: Float,
        spacing: Float
    ) {
        var y = startY
        while (y <= endY) {
            var x = startX
            while (x <= endX) {
                // nx and ny are offsets from the field center as fractions of its span, each
                // roughly -0.5..0.5. A zero-size view gives 0/0 = NaN, so the test fails and no
                // dot is drawn.
                val nx = (x - (startX + endX) / 2f) / (endX - startX)
                val ny = (y - (startY + endY) / 2f) / (endY - startY)
                // The radius is sqrt(0.32), about 0.57, so points along both axes pass but the
                // rectangle's corners (about 0.71) stay empty.
                if (nx * nx + ny * ny < 0.32f) {
                    canvas.drawCircle(x, y, 1.1f, dotPaint)
                }
                x += spacing
            }
            y += spacing
        }
    }
}
