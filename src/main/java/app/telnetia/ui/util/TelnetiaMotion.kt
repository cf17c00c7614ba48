package app.telnetia.ui.util

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.View
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.TextView

/**
 * Telnetia Motion Library — 8 animations used across surfaces.
 * All methods use ObjectAnimator/ValueAnimator — no XML needed.
 * Never touches layout measurement.
 * Usage: call from fragment/activity after view is attached.
 */
object TelnetiaMotion {

    // ── 1. BREATHE — pulse scale 1.0 → 1.04 → 1.0 (2s loop) ──────────────────
    /** Makes a view (icon badge, dot, score ring) breathe/pulse like a living system. */
    fun breathe(view: View, period: Long = 2000L) {
        val sx = ObjectAnimator.ofFloat(view, View.SCALE_X, 1f, 1.04f, 1f)
        val sy = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f, 1.04f, 1f)
        sx.duration = period; sy.duration = period
        // Keyframes start and end at 1, so each restart of the infinite loop has no visible jump.
        // Calling again on the same view starts a second set driving the same properties.
        sx.repeatCount = ObjectAnimator.INFINITE; sy.repeatCount = ObjectAnimator.INFINITE
        AnimatorSet().apply { playTogether(sx, sy); start() }
    }

    // ── 2. GLOW HALO — alpha pulse 0.3 → 0.7 → 0.3 (1.5s, infinite) ─────────
    /** Pulses a transparent halo view behind a component to create a glow effect. */
    fun glowHalo(view: View, period: Long = 1_500L) {
        // The first keyframe sets alpha to 0.3 at once, overriding whatever alpha the view had.
        val a = ObjectAnimator.ofFloat(view, View.ALPHA, 0.3f, 0.7f, 0.3f)
        val sx = ObjectAnimator.ofFloat(view, View.SCALE_X, 1f, 1.15f, 1f)
        val sy = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f, 1.15f, 1f)
        listOf(a, sx, sy).forEach { it.duration = period; it.repeatCount = ObjectAnimator.INFINITE }
        AnimatorSet().apply { playTogether(a, sx, sy); start() }
    }

    // ── 3. TICK NUMBER — count from → to ──────────────────────────────────────
    /** Animates a number from start to end value. Works for earnings, counts, scores. */
    fun tickNumber(target: TextView, from: Float, to: Float, duration: Long = 600L, suffix: String = "") {
        ValueAnimator.ofFloat(from, to).apply {
            this.duration = duration
            addUpdateListener { anim ->
                val v = anim.animatedValue as Float
                // Whole values get grouping separators, others one decimal. For example, 1234.0
                // shows "1,234" and 12.34 shows "12.3". Mid-animation values are rarely whole, so
                // ticking 0 → 10 shows "0", then "0.6" and so on, ending "10". Separators follow
                // the default locale.
                target.text = if (v == v.toInt().toFloat()) "${String.format("%,d", v.toInt())}$suffix"
                              else "${String.format("%.1f", v)}$suffix"
            }
            start()
        }
    }

    // ── 4. SHIMMER — alpha 0.3 → 1.0 → 0.3 loop ──────────────────────────────
    /** Loading shimmer — use on placeholder views while data loads. */
    fun shimmer(view: View) {
        ObjectAnimator.ofFloat(view, View.ALPHA, 0.3f, 1f, 0.3f).apply {
            duration = 1_200L
            repeatCount = ObjectAnimator.INFINITE
            // Linear, so the alpha ramps evenly. The other animators here keep the default
            // accelerate-decelerate curve.
            interpolator = LinearInterpolator()
            start()
        }
    }

    // ── 5. SHAKE — horizontal shake on error ──────────────────────────────────
    /** Shows error feedback by shaking the view. Use on wrong-state input. */
    fun shake(view: View, intensityDp: Float = 8f) {
        // dp to px: 8dp at density 3.0 gives 24px.
        val px = intensityDp * view.context.resources.displayMetrics.density
        // Ends at translationX 0, not at any offset the view had before.
        ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0f, -px, px, -px, px, 0f).apply {
            duration = 400
            start()
        }
    }

    // ── 6. BOB Y — gentle float animation for empty state icons ──────────────
    /** Makes empty state icons float gently so they feel alive not broken. */
    fun bobY(view: View, ampDp: Float = 4f, period: Long = 800L) {
        val px = ampDp * view.context.resources.displayMetrics.density
        // Starts at -px, so the view jumps up by ampDp when started. One up-down-up cycle takes
        // period.
        ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, -px, px, -px).apply {
            duration = period
            repeatCount = ObjectAnimator.INFINITE
            start()
        }
    }

    // ── 7. ACTIVATE TAB — scale bounce on nav icon selection ─────────────────
    /** Bounces the active tab icon scale 1.0 → 1.15 → 1.0 on selection. */
    fun activateTab(view: View) {
        val sx = ObjectAnimator.ofFloat(view, View.SCALE_X, 1f, 1.15f, 1f)
        val sy = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f, 1.15f, 1f)
        listOf(sx, sy).forEach {
            it.duration = 280
            it.interpolator = OvershootInterpolator(2f)
        }
        AnimatorSet().apply { playTogether(sx, sy); start() }
    }

    // ── 8. SCORE RING — count 0 → score ──────────────────────────────────────
    /** Counts a score label up from 0 to the final score. */
    fun scoreRing(target: TextView, score: Int, duration: Long = 1_200L) {
        // An Int score never has a fraction, so the last frame shows a grouped whole number such
        // as "1,200".
        tickNumber(target, 0f, score.toFloat(), duration)
    }
}
