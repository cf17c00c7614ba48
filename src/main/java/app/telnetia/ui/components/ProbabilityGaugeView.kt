package app.telnetia.ui.components

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import app.telnetia.R

/**
 * The deal screen's win probability (0..100 %) as a half-circle gauge: a grey track from left to
 * right over the top, an arc coloured by the band (red below 40, amber below 70, green from 70)
 * and the percentage under it. The value is also the content description.
 */
class ProbabilityGaugeView @JvmOverloads constructor(
  context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

  private var value = 0

  private val paints = ArcGaugePaints(context, 12f)

  init {
    contentDescription = "Win probability 0%"
  }

  /** Values outside 0..100 are clamped. */
  fun setValue(percent: Int) {
    value = percent.coerceIn(0, 100)
    contentDescription = "Win probability $value%"
    invalidate()
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    // The half circle needs a box twice as wide as it is high; the radius fits the smaller side.
    val radius = minOf(width / 2f, height.toFloat() * 0.8f) - paints.stroke / 2f
    if (radius <= 0f) return
    val cx = width / 2f
    val cy = paints.stroke / 2f + radius
    paints.oval.set(cx - radius, cy - radius, cx + radius, cy + radius)
    canvas.drawArc(paints.oval, 180f, 180f, false, paints.track)
    paints.arc.color = ContextCompat.getColor(context, when {
      value < 40 -> R.color.status_error
      value < 70 -> R.color.status_warning
      else -> R.color.status_success
    })
    // 50 % fills the left half, up to 12 o'clock.
    canvas.drawArc(paints.oval, 180f, value * 1.8f, false, paints.arc)
    paints.text.textSize = radius * 0.45f
    canvas.drawText("$value%", cx, cy, paints.text)
  }
}
