/*
 * Draws a list of floats as a stroked line over a filled area that reaches down to the view's
 * bottom edge. setData replaces the points and requests a redraw, and onDraw rescales them to the
 * current view size on every pass.
 */
package app.telnetia.ui.v2

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

class SparklineV2 @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val data = mutableListOf<Float>()

    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#9EE5FF")
        strokeWidth = 4f
        style = Paint.Style.STROKE
        isAntiAlias = true
        strokeCap = Paint.Cap.ROUND
    }

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#1A9EE5FF")
        style = Paint.Style.FILL
    }

    fun setData(points: List<Float>) {
        data.clear()
        data.addAll(points)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // With fewer than two points there is no segment to draw, so the view stays blank.
        if (data.size < 2) return

        val w = width.toFloat()
        val h = height.toFloat()
        val max = data.maxOrNull() ?: 1f
        val min = data.minOrNull() ?: 0f
        // The span is at least 1 so that flat data does not divide by zero; data whose range is
        // under 1 is not stretched to full height.
        val span = (max - min).coerceAtLeast(1f)
        val stepX = w / (data.size - 1).coerceAtLeast(1)

        val linePath = Path()
        val fillPath = Path()

        data.forEachIndexed { index, value ->
            val x = index * stepX
            // Values fill 85% of the height, with a 5% gap at the bottom. For example, with h=100,
            // min maps to y=95 and max maps to y=10 when span equals max−min.
            val y = h - (((value - min) / span) * h * 0.85f) - (h * 0.05f)
            if (index == 0) {
                linePath.moveTo(x, y)
                fillPath.moveTo(x, h)
                fillPath.lineTo(x, y)
            } else {
                linePath.lineTo(x, y)
                fillPath.lineTo(x, y)
            }
        }

        // Closes the fill along the bottom edge back to its start at (0, h).
        fillPath.lineTo(w, h)
        fillPath.close()

        // The fill is drawn first so the line stays on top of it.
        canvas.drawPath(fillPath, fill)
        canvas.drawPath(linePath, line)
    }
}
