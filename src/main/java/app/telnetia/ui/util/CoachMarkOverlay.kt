/*
 * Draws a full-screen dim layer with a circular hole around one target view, plus a blurred glow
 * and a sharp ring at the hole's edge. A looping animator feeds pulsePhase, which onDraw uses to
 * grow the hole and ring together by up to 8px. spotlight converts a target view's window position
 * into this overlay's own coordinates and stores it in targetRect and radius. The three accessors
 * at the end read that stored rectangle back out.
 */
package app.telnetia.ui.util

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout

class CoachMarkOverlay(ctx: Context, attrs: AttributeSet? = null) : FrameLayout(ctx, attrs) {
    private val dim = Paint().apply { color = Color.parseColor("#E60F172A"); style = Paint.Style.FILL }
    /**
     * CLEAR erases pixels that were already drawn to transparent, so the circle drawn with this
     * paint punches the hole in the dim fill.
     */
    private val cut = Paint().apply { color = Color.TRANSPARENT; xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }
    /** Pulsing accent ring drawn at the spotlight edge. */
    private val ring = Paint().apply {
        color = Color.parseColor("#3B82F6"); style = Paint.Style.STROKE; strokeWidth = 6f; isAntiAlias = true
    }
    /** Soft glow behind the ring. */
    private val ringGlow = Paint().apply {
        color = Color.parseColor("#663B82F6"); style = Paint.Style.STROKE; strokeWidth = 24f; isAntiAlias = true
        maskFilter = BlurMaskFilter(20f, BlurMaskFilter.Blur.NORMAL)
    }
    /**
     * Stays empty until spotlight is called, so before that onDraw centres the hole at (0,0) with
     * the default radius of 80.
     */
    private var targetRect = RectF()
    private var radius = 80f
    private var pulsePhase = 0f
    private lateinit var pulse: ValueAnimator

    init {
        // Gives the view its own offscreen layer, so the CLEAR circle erases only the dim this
        // view drew and not the content underneath it.
        setLayerType(LAYER_TYPE_HARDWARE, null)
        // FrameLayout skips onDraw by default; without this the dim and the hole would never
        // appear.
        setWillNotDraw(false)
        // Endless pulse that drives the spotlight ring's radius.
        pulse = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1500; repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener { pulsePhase = it.animatedValue as Float; invalidate() }
        }
        pulse.start()
    }

    fun spotlight(target: View, padding: Float = 24f) {
        // Both positions are window coordinates, so subtracting the overlay's own position gives
        // coordinates local to this view. Example: target at (100,300) sized 200×80, overlay at
        // (0,50), padding 24 gives x=100, y=250, rect (76,226)-(324,354) and radius 100+24=124.
        val loc = IntArray(2); target.getLocationInWindow(loc)
        val rootLoc = IntArray(2); this.getLocationInWindow(rootLoc)
        val x = loc[0] - rootLoc[0]; val y = loc[1] - rootLoc[1]
        targetRect = RectF(
            x - padding, y - padding,
            x + target.width + padding, y + target.height + padding
        )
        // Half of the larger side plus padding, so the circle always covers the longer axis of the
        // target.
        radius = (Math.max(target.width, target.height) / 2f) + padding
        invalidate()
    }

    override fun onDraw(c: Canvas) {
        c.drawPaint(dim)
        // Compute the cut + ring radius once — the animator's pulse drives the ring.
        val cx = targetRect.centerX()
        val cy = targetRect.centerY()
        val ringRadius = radius + pulsePhase * 8f  // breathes between radius and radius+8
        c.drawCircle(cx, cy, ringRadius, cut)
        // Glow first, then sharp ring on top.
        c.drawCircle(cx, cy, ringRadius, ringGlow)
        c.drawCircle(cx, cy, ringRadius, ring)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Restarts the pulse after onDetachedFromWindow cancelled it, for example when the overlay
        // is re-added.
        if (!pulse.isStarted) pulse.start()
    }

    override fun onDetachedFromWindow() {
        pulse.cancel()
        super.onDetachedFromWindow()
    }

    /**
     * All three return overlay-local coordinates that already include the padding.
     */
    fun targetCenter(): Pair<Float, Float> = targetRect.centerX() to targetRect.centerY()
    fun targetBottom(): Float = targetRect.bottom
    fun targetTop(): Float = targetRect.top
}
