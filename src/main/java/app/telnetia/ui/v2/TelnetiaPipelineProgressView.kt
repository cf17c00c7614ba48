/*
 * Draws a thin rounded progress bar made of a dark track, a gradient fill sized to the current
 * fraction, and a white shimmer band sweeping left to right. setProgressFraction tweens the
 * fraction, or sets it at once when animation is off or the view is detached. The shimmer runs
 * only while the view is attached, visible and system animators are enabled. Attach and visibility
 * callbacks re-check this through updateShimmer, and detaching cancels both animators.
 */
package app.telnetia.ui.v2

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator

class TelnetiaPipelineProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val track = RectF()
    private val fill = RectF()
    /**
     * Shown until the first setProgressFraction call.
     */
    private var animatedProgress = 0.62f
    private var shimmer = 0f
    private var progressAnimator: ValueAnimator? = null
    /**
     * Built on first access; each frame stores a phase from 0 to 1 and redraws, looping every 1450
     * ms.
     */
    private val shimmerAnimator: ValueAnimator by lazy {
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1450L
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener {
                shimmer = it.animatedValue as Float
                invalidate()
            }
        }
    }

    private fun animationsAllowed(): Boolean {
        // From API 26 this honors the system animator setting, for example a duration scale of
        // zero; older versions always allow animation.
        return if (Build.VERSION.SDK_INT >= 26) ValueAnimator.areAnimatorsEnabled() else true
    }

    fun setProgressFraction(value: Float, animate: Boolean = true) {
        // Out-of-range input is clamped, so 1.4 becomes 1 and -0.2 becomes 0.
        val targetProgress = value.coerceIn(0f, 1f)
        // Cancelling here makes the new tween start from the currently drawn value rather than
        // racing the old one.
        progressAnimator?.cancel()
        if (!animate || !isAttachedToWindow || !animationsAllowed()) {
            animatedProgress = targetProgress
            invalidate()
            return
        }
        progressAnimator = ValueAnimator.ofFloat(animatedProgress, targetProgress).apply {
            duration = 360L
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                animatedProgress = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    private fun updateShimmer() {
        // The isStarted checks mean a repeat call neither restarts a running shimmer, which would
        // reset its phase, nor cancels one that is already stopped.
        val shouldRun = isAttachedToWindow && visibility == VISIBLE && animationsAllowed()
        if (shouldRun && !shimmerAnimator.isStarted) {
            shimmerAnimator.start()
        }
        if (!shouldRun && shimmerAnimator.isStarted) {
            shimmerAnimator.cancel()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updateShimmer()
    }

    override fun onDetachedFromWindow() {
        progressAnimator?.cancel()
        progressAnimator = null
        shimmerAnimator.cancel()
        super.onDetachedFromWindow()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        updateShimmer()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The preferred height is 8 dp and never less than 8 px, so a density of 2.75 gives 22 px;
        // resolveSize still honors exact or at-most specs. Width always takes the full spec size.
        val h = resolveSize((8f * resources.displayMetrics.density).toInt().coerceAtLeast(8), heightMeasureSpec)
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), h)
    }

    override fun onDraw(canvas: Canvas) {
        // A radius of half the height gives fully round ends.
        val r = height / 2f
        track.set(0f, 0f, width.toFloat(), height.toFloat())
        paint.shader = null
        paint.color = 0xFF162541.toInt()
        canvas.drawRoundRect(track, r, r, paint)

        fill.set(0f, 0f, width * animatedProgress, height.toFloat())
        // The gradient spans only the filled width, so all three colors show at any progress. The
        // 1-pixel minimum keeps the gradient's end point from equaling its start at zero progress.
        paint.shader = LinearGradient(0f, 0f, fill.right.coerceAtLeast(1f), 0f, intArrayOf(0xFF2F80FF.toInt(), 0xFF49C7FF.toInt(), 0xFFA855F7.toInt()), null, Shader.TileMode.CLAMP)
        canvas.drawRoundRect(fill, r, r, paint)
        paint.shader = null

        // The band is 22% of the width and travels from fully off the left edge to fully off the
        // right. At a width of 1000, w is 220 and x runs from -220 to 1000. It is drawn over the
        // whole track, not only the fill.
        val w = width * 0.22f
        val x = -w + shimmer * (width + w)
        val sw = RectF(x, 0f, x + w, height.toFloat())
        paint.shader = LinearGradient(sw.left, 0f, sw.right, 0f, intArrayOf(0x00FFFFFF, 0x88FFFFFF.toInt(), 0x00FFFFFF), null, Shader.TileMode.CLAMP)
        canvas.drawRoundRect(sw, r, r, paint)
        paint.shader = null
    }
}
