package app.telnetia.ui.components

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * TelnetiaOrbitProgressView — ring + glowing-dot orbit loader, custom-drawn.
 *
 * `progress` of -1 means **indeterminate** (a sweeping arc that spins while the
 * view is attached and visible); 0-100 shows a determinate arc starting at the top.
 */
class TelnetiaOrbitProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    var progress: Int = -1
        set(value) {
            // Out-of-range values are clamped rather than rejected: -5 becomes -1 (indeterminate)
            // and 150 becomes 100.
            field = value.coerceIn(-1, 100)
            invalidate()
        }

    var ringColor: Int = Color.parseColor("#2F80FF")
        set(value) { field = value; invalidate() }

    var glowColor: Int = Color.parseColor("#49C7FF")
        set(value) { field = value; invalidate() }

    var trackColor: Int = Color.parseColor("#1F2C49")
        set(value) { field = value; invalidate() }

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val rect = RectF()
    private var phase = 0f

    // Endless linear loop of `phase` from 0 to 1; each frame redraws the spinning arc.
    private val ticker = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 1250L
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener {
            phase = it.animatedValue as Float
            invalidate()
        }
    }

    // Honor the system "remove animations" setting: the ticker is not run when
    // animators are disabled.
    private fun animationsAllowed(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            android.animation.ValueAnimator.areAnimatorsEnabled()
        } else true

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updateTicker()
    }

    override fun onDetachedFromWindow() {
        // Cancelled before super so no update callback calls invalidate() on a view that has left
        // the window.
        ticker.cancel()   // never leak / run a dead view
        super.onDetachedFromWindow()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        updateTicker()    // stop burning CPU while hidden, resume when shown
    }

    private fun updateTicker() {
        // All three must hold, so detaching, hiding this view or disabling animations stops the
        // loop.
        val shouldRun = isAttachedToWindow && visibility == VISIBLE && animationsAllowed()
        if (shouldRun) {
            // isStarted guards keep repeated calls from restarting the loop at phase 0 or
            // cancelling twice.
            if (!ticker.isStarted) ticker.start()
        } else if (ticker.isStarted) {
            ticker.cancel()
        }
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // Before layout the size is 0, and a zero or negative rect would draw nothing useful.
        if (w <= 0 || h <= 0) return

        val side = min(w, h)
        // Stroke is 7.5% of the shorter side, and the inset of 1.5 strokes keeps the round caps
        // and the dot (radius 0.72 stroke) inside the view. For example, in a 200x100 view, side
        // is 100, stroke 7.5, inset 11.25, and the ring is a centred 77.5 square.
        val stroke = side * 0.075f
        val inset = stroke * 1.5f
        rect.set(
            (w - side) / 2f + inset,
            (h - side) / 2f + inset,
            (w + side) / 2f - inset,
            (h + side) / 2f - inset,
        )

        // Track ring.
        trackPaint.strokeWidth = stroke
        trackPaint.color = trackColor
        canvas.drawArc(rect, 0f, 360f, false, trackPaint)

        // Arc + dot. Indeterminate (progress -1): the arc is swept from the
        // looping `phase`; determinate: it grows from the top.
        arcPaint.strokeWidth = stroke
        arcPaint.color = ringColor
        val start = -90f + phase * 360f
        // Determinate sweep is at least 2 degrees so progress 0 still shows a cap; 50 gives 180.
        // Indeterminate uses a fixed 92-degree arc whose start follows phase.
        val sweep = if (progress >= 0) (360f * progress / 100f).coerceAtLeast(2f) else 92f
        canvas.drawArc(rect, if (progress >= 0) -90f else start, sweep, false, arcPaint)

        // Dot at the arc's leading edge — fixed position when determinate.
        val angle = Math.toRadians((if (progress >= 0) -90f + sweep else start + sweep).toDouble())
        // The stroke is centred on rect, so half its width and height put the dot on the ring's
        // centreline.
        val ox = rect.centerX() + (rect.width() / 2f) * cos(angle).toFloat()
        val oy = rect.centerY() + (rect.height() / 2f) * sin(angle).toFloat()
        dotPaint.color = glowColor
        canvas.drawCircle(ox, oy, stroke * 0.72f, dotPaint)   // outer glow
        dotPaint.color = Color.WHITE
        // The core is drawn after the glow so it covers the glow's centre.
        canvas.drawCircle(ox, oy, stroke * 0.34f, dotPaint)   // bright core (always opaque)
    }
}
