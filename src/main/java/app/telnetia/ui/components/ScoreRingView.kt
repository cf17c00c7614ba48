package app.telnetia.ui.components

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import app.telnetia.R

/**
 * The AI coach's call score (0..100) as a ring: a grey track with an accent arc over the score's
 * share of the circle, and the number in the middle. The score is also the view's content
 * description, so it can be read without looking at the drawing.
 */
class ScoreRingView @JvmOverloads constructor(
  context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

  private var score = 0

  private val paints = ArcGaugePaints(context, 10f).apply { arc.color = ContextCompat.getColor(context, R.color.v2_accent_pulse_blue) }

  init {
    contentDescription = "Score 0"
  }

  /** Values outside 0..100 are clamped. */
  fun setScore(value: Int) {
    score = value.coerceIn(0, 100)
    contentDescription = "Score $score"
    invalidate()
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    val size = minOf(width, height).toFloat()
    if (size <= paints.stroke * 2) return
    // The ring is centred in the view, inset by half the stroke so it is not clipped.
    val left = (width - size) / 2f + paints.stroke / 2f
    val top = (height - size) / 2f + paints.stroke / 2f
    paints.oval.set(left, top, left + size - paints.stroke, top + size - paints.stroke)
    canvas.drawArc(paints.oval, 0f, 360f, false, paints.track)
    // Starts at 12 o'clock and runs clockwise: 75 covers three quarters.
    canvas.drawArc(paints.oval, -90f, score * 3.6f, false, paints.arc)
    paints.text.textSize = size * 0.3f
    canvas.drawText(score.toString(), width / 2f, height / 2f - (paints.text.descent() + paints.text.ascent()) / 2f, paints.text)
  }
}
