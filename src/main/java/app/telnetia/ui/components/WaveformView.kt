package app.telnetia.ui.components

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.core.content.ContextCompat
import app.telnetia.R
import kotlin.math.sin
import kotlin.random.Random

/**
 * Animated audio waveform. On [playEntryAnimation] the bars grow in
 * from left to right over 700ms; when idle the bars are static.
 *
 * Amplitudes are procedural until [pushAmplitude] feeds it the recorder's live levels.
 */
class WaveformView @JvmOverloads constructor(
  context: Context, attrs: AttributeSet? = null, defStyle: Int = 0,
) : View(context, attrs, defStyle) {

  private val accentPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = ContextCompat.getColor(context, R.color.v2_accent_pulse_blue)
    style = Paint.Style.STROKE
    strokeWidth = 4f
    strokeCap = Paint.Cap.ROUND
  }
  private val mutedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = ContextCompat.getColor(context, R.color.v2_accent_pulse_blue_glow)
    style = Paint.Style.STROKE
    strokeWidth = 2f
    strokeCap = Paint.Cap.ROUND
  }

  private val barCount = 64
  // Procedural waveform — a sine wave plus seeded jitter. The fixed seed
  // and lazy init keep the shape the same across onDraw calls.
  private val amplitudes: FloatArray by lazy {
    // The fixed seed gives every instance the same waveform shape.
    val rng = Random(42)
    FloatArray(barCount) { i ->
      val base = 0.5f + 0.3f * sin(i * 0.18).toFloat()
      // The base runs from 0.2 to 0.8 and jitter adds 0 to 0.4, so the clamp caps tall bars at
      // 0.95.
      val jitter = 0.4f * rng.nextFloat()
      (base + jitter).coerceIn(0.15f, 0.95f)
    }
  }

  private var progress: Float = 0f   // 0..1 — drives the entry animation

  /** Live microphone levels (0..1), oldest first, at most [barCount]; empty until the first push. */
  private val live = ArrayDeque<Float>()

  /**
   * Feeds one live level from the recorder (MediaRecorder.getMaxAmplitude, 0–32767). From then on
   * the bars show the latest levels, newest at the right, in place of the procedural shape.
   */
  fun pushAmplitude(amplitude: Int) {
    live.addLast((amplitude / 32767f).coerceIn(0.05f, 1f))
    if (live.size > barCount) live.removeFirst()
    animator?.cancel()
    progress = 1f
    invalidate()
  }
  private var animator: ValueAnimator? = null

  fun playEntryAnimation() {
    // Cancelling the previous animator stops two animators from writing progress at the same time.
    animator?.cancel()
    progress = 0f
    animator = ValueAnimator.ofFloat(0f, 1f).apply {
      duration = 700L
      interpolator = DecelerateInterpolator()
      addUpdateListener {
        progress = it.animatedValue as Float
        invalidate()
      }
      start()
    }
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // Replay the entry animation each time the view is attached.
    post { playEntryAnimation() }
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    val w = width.toFloat()
    val h = height.toFloat()
    val cy = h / 2f
    val barWidth = w / barCount
    // The count is truncated, so progress 0.5 shows 32 bars and the last bar appears only at 1.0.
    val visibleBars = (barCount * progress).toInt().coerceAtLeast(0)

    for (i in 0 until visibleBars) {
      // Bars reach at most about 0.81 of the height and are centred on cy.
      val level = if (live.isEmpty()) amplitudes[i] else live.getOrNull(i - (barCount - live.size)) ?: 0f
      val amp = level * h * 0.85f   // 85% of container height
      val half = amp / 2f
      val xCenter = i * barWidth + barWidth / 2f
      // First 35% of bars paint accent, rest muted.
      val paint = if (i < barCount * 0.35) accentPaint else mutedPaint
      canvas.drawLine(xCenter, cy - half, xCenter, cy + half, paint)
    }
  }
}
