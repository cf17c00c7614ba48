/*
 * Draws a rounded, gradient-filled square badge with three vertical bars whose heights follow sine
 * waves, each offset by a third of a cycle. All drawing happens in onDraw, in place of
 * ProgressBar's own drawables. A ValueAnimator acts only as a frame clock: each update posts a
 * redraw, and onDraw computes the phase from nanoseconds elapsed since startNanos rather than from
 * the animator's value. Attach, detach and visibility callbacks start or cancel that clock through
 * updateTicker. onSizeChanged rebuilds the gradient shader that bgPaint uses.
 */
package app.telnetia.ui.components

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ProgressBar
import app.telnetia.util.SilentCatch
import kotlin.math.PI
import kotlin.math.sin

/**
 * Marka logosu ve yükleme animasyonu: gradyanlı, yuvarlak köşeli rozet üzerinde
 * faz kaymasıyla nefes alan üç çubuk.
 *
 * ProgressBar'ın kendi drawable'ları kaldırılır; çizim tamamen onDraw'da yapılır.
 *
 * Animasyonlar kapalıysa (reduce-animations) çizim sabit bir faza kilitlenir.
 */
class TelnetiaAnimatedLogoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : ProgressBar(context, attrs, defStyleAttr) {

    init {
        // Platform drawable'ları kaldırılır; hata olursa sessizce kaydedilir.
        try {
            indeterminateDrawable = null
        } catch (e: Throwable) {
            SilentCatch.record(e)
        }
        try {
            progressDrawable = null
        } catch (e: Throwable) {
            SilentCatch.record(e)
        }
        // onDraw never calls super, so none of ProgressBar's own drawing appears even though the
        // view stays indeterminate.
        isIndeterminate = true
    }

    /** Çubukların bir döngüsündeki süre (ms). Varsayılan ~1.1 sn. */
    @Volatile var cycleDurationMs: Long = 1100L

    /** Çubuk sütunları rengi. */
    @Volatile var barColor: Int = Color.parseColor("#7CC4FF")

    /** Arka plan gradyan renkleri (sol-üst → sağ-alt). */
    @Volatile var bgColorStart: Int = Color.parseColor("#1F3CB8")
    /**
     * Both gradient colors are read only when onSizeChanged builds the shader, so a new color
     * shows after the next change to a new width or height.
     */
    @Volatile var bgColorEnd: Int = Color.parseColor("#0F1F6B")

    /** Arka planı (rozet) çizer; false ise şeffaflık korunur. */
    @Volatile var drawBackground: Boolean = true

    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val bgRect = RectF()
    private val barRect = RectF()

    /**
     * This is the reference time for the bar phase; updateTicker resets it on each start, so the
     * bars restart from phase 0.
     */
    private var startNanos: Long = System.nanoTime()
    private var lastWidth = 0
    private var lastHeight = 0

    private val ticker = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 1_000_000L // uzun süre; faz başlangıçtan geçen süreden hesaplanır
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        // The animated value is ignored; each frame only requests a redraw.
        addUpdateListener { postInvalidateOnAnimation() }
    }

    /**
     * Before API 26 there is no areAnimatorsEnabled, so animations always count as allowed there.
     */
    private fun animationsAllowed(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ValueAnimator.areAnimatorsEnabled()

    private fun updateTicker() {
        // Görünür değilken / animasyonlar kapalıyken hiç harcama (batarya).
        val shouldRun = isAttachedToWindow && visibility == View.VISIBLE && animationsAllowed()
        // The isStarted check prevents a restart, which would reset startNanos and make the bars
        // jump mid-cycle.
        if (shouldRun && !ticker.isStarted) {
            startNanos = System.nanoTime()
            ticker.start()
        }
        if (!shouldRun && ticker.isStarted) ticker.cancel()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updateTicker()
    }

    override fun onDetachedFromWindow() {
        // Pencereden ayrılınca animasyonu durdur.
        ticker.cancel()
        super.onDetachedFromWindow()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        updateTicker()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Zero sizes and unchanged dimensions are skipped, so the gradient always spans the
        // current bounds from (0,0) to (w,h).
        if ((w != lastWidth || h != lastHeight) && w > 0 && h > 0) {
            lastWidth = w
            lastHeight = h
            bgPaint.shader = LinearGradient(
                0f, 0f, w.toFloat(), h.toFloat(),
                bgColorStart, bgColorEnd, Shader.TileMode.CLAMP,
            )
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val density = resources.displayMetrics.density
        // With density 2.0 the preferred size is 96px; resolveSize lets an EXACTLY spec replace it
        // and an AT_MOST spec cap it.
        val size = (48 * density).toInt() // 48dp varsayılan
        setMeasuredDimension(
            resolveSize(size, widthMeasureSpec),
            resolveSize(size, heightMeasureSpec),
        )
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        if (w <= 0f || h <= 0f) return

        val side = minOf(w, h)
        val cx = w / 2f
        val cy = h / 2f

        // Arka plan: %4 boşluklu kare, %22 köşe yuvarlağı
        if (drawBackground) {
            val inset = 0.04f * side
            bgRect.set(cx - side / 2f + inset, cy - side / 2f + inset,
                cx + side / 2f - inset, cy + side / 2f - inset)
            // For side 100: inset 4, badge 92 wide, corner radius 0.22 × 92 ≈ 20.2.
            val radius = 0.22f * (side - inset * 2f)
            canvas.drawRoundRect(bgRect, radius, radius, bgPaint)
        }

        // Çubuklar: 3 sütun, aralarında faz kaymasıyla nefes alır
        val barWidth = 0.22f * side * 0.5f
        // The bars fill the middle half of the side. For side 100, barWidth is 11 and gap is (50 −
        // 33) / 2 = 8.5. Starting at cx − 25, the third bar ends at cx + 25.
        val gap = (side * 0.5f - 3f * barWidth) / 2f
        val startX = cx - side * 0.25f
        // Phase counts the cycles elapsed: 550 ms into a 1100 ms cycle gives 0.5.
        val phase = if (animationsAllowed()) {
            ((System.nanoTime() - startNanos) / 1_000_000.0) / cycleDurationMs
        } else {
            0.15 // reduce-animations modunda sabit faz
        }
        barPaint.color = barColor
        val radius = barWidth / 4f

        for (i in 0 until 3) {
            // frac maps the sine into 0..1, and each bar is shifted by 120 degrees, so the bars
            // peak one after another.
            val frac = (sin(2 * PI * phase + i * (2 * PI / 3)) + 1.0) / 2.0
            // Height runs from 30% to 100% of half the side; for side 100 that is 15 to 50 px,
            // centred on cy.
            val barHeight = (0.3f + 0.7f * frac.toFloat()) * side * 0.5f
            val left = startX + i * (barWidth + gap)
            barRect.set(left, cy - barHeight / 2f, left + barWidth, cy + barHeight / 2f)
            canvas.drawRoundRect(barRect, radius, radius, barPaint)
        }
    }
}
