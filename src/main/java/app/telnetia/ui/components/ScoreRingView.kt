package app.telnetia.ui.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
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

  private val stroke = 10f * resources.displayMetrics.density
  private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = ContextCompat.getColor(context, R.color.bg_card)
    style = Paint.Style.STROKE
    strokeWidth = stroke
  }
  private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = ContextCompat.getColor(context, R.color.v2_accent_pulse_blue)
    style = Paint.Style.STROKE
    strokeWidth = stroke
    strokeCap = Paint.Cap.ROUND
  }
  private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = ContextCompat.getColor(context, R.color.text_primary)
    textAlign = Paint.Align.CENTER
    isFakeBoldText = true
  }
  private val oval = RectF()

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
    if (size <= stroke * 2) return
    // The ring is centred in the view, inset by half the stroke so it is not clipped.
    val left = (width - size) / 2f + stroke / 2f
    val top = (height - size) / 2f + stroke / 2f
    oval.set(left, top, left + size - stroke, top + size - stroke)
    canvas.drawArc(oval, 0f, 360f, false, trackPaint)
    // Starts at 12 o'clock and runs clockwise: 75 covers three quarters.
    canvas.drawArc(oval, -90f, score * 3.6f, false, arcPaint)
    textPaint.textSize = size * 0.3f
    canvas.drawText(score.toString(), width / 2f, height / 2f - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint)
  }
}
