package app.telnetia.ui.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import app.telnetia.R

/**
 * Tiny zero-dependency sparkline drawn with a Canvas Path.
 *
 * A filled area below the line reads as "trend + magnitude" instead of
 * "trend" alone. The fill runs down to the bottom of the view.
 *
 * Color comes from v2_accent_pulse_blue; the line stroke uses it at full
 * alpha, the fill at ~25% for visual hierarchy.
 */
class SparklineView @JvmOverloads constructor(
  context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

  private var data: List<Int> = listOf(0, 0, 0, 0, 0, 0, 0)

  private val accent = ContextCompat.getColor(context, R.color.v2_accent_pulse_blue)
  private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = accent
    style = Paint.Style.STROKE
    strokeWidth = 4f
    strokeCap = Paint.Cap.ROUND
    strokeJoin = Paint.Join.ROUND
  }
  private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    // 25% alpha version of the accent — soft area-fill below the line.
    color = (accent and 0x00FFFFFF) or 0x40000000
    style = Paint.Style.FILL
  }

  fun setData(values: List<Int>) {
    // An empty list becomes seven zeros so the view still draws a flat baseline. A one-element
    // list is kept as is, and onDraw then draws nothing.
    this.data = if (values.isEmpty()) listOf(0, 0, 0, 0, 0, 0, 0) else values
    invalidate()
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    // At least two points are needed because dx divides by size - 1.
    if (data.size < 2) return
    val w = width.toFloat()
    val h = height.toFloat()
    // Flooring the max at 1 avoids dividing by zero when every value is 0. With max 10 and h 100,
    // a value of 5 lands at y = 100 - 4 - 0.5 * 92 = 50.
    val maxVal = (data.max().coerceAtLeast(1)).toFloat()
    val dx = w / (data.size - 1)

    val linePath = Path()
    val fillPath = Path()
    data.forEachIndexed { i, v ->
      val x = i * dx
      // top padding 4px, bottom 4px lets the line breathe at the extremes.
      val y = h - 4f - (v.toFloat() / maxVal) * (h - 8f)
      if (i == 0) {
        linePath.moveTo(x, y)
        fillPath.moveTo(x, h)        // start fill at the baseline
        fillPath.lineTo(x, y)
      } else {
        linePath.lineTo(x, y)
        fillPath.lineTo(x, y)
      }
    }
    // Close fill back to the baseline so it covers the full area under the line.
    fillPath.lineTo(w, h)
    fillPath.close()

    // The fill is drawn first so the stroke stays on top of it.
    canvas.drawPath(fillPath, fillPaint)
    canvas.drawPath(linePath, linePaint)
  }
}
