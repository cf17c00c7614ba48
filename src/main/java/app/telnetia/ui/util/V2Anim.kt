package app.telnetia.ui.util

import android.animation.ValueAnimator
import android.content.Context
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.TextView

/**
 * V2 animation helpers — reusable motion primitives.
 */
object V2Anim {

    /** Translate-UP entrance: the view starts 24dp below its place and
     *  settles into position while kept fully opaque. */
    fun fadeUp(view: View, duration: Long = 350L, startDelay: Long = 0L) {
        view.alpha = 1f
        view.translationY = dpToPx(view.context, 24f)
        // Made visible first, so a GONE or INVISIBLE view shows at its 24dp offset.
        view.visibility = View.VISIBLE
        // During startDelay the view waits 24dp below its place.
        view.animate().alpha(1f).translationY(0f).setDuration(duration)
            .setStartDelay(startDelay)
            .setInterpolator(DecelerateInterpolator()).start()
    }

    /** Stagger [fadeUp] across a list of views, 80ms apart by default. */
    fun staggerFadeUp(
        views: List<View>,
        duration: Long = 350L,
        stagger: Long = 80L,
        baseDelay: Long = 0L,
    ) {
        // Delay is baseDelay + i * stagger. The fourth view (i=3) with the defaults starts at
        // 240ms.
        views.forEachIndexed { i, view ->
            fadeUp(view, duration = duration, startDelay = baseDelay + i * stagger)
        }
    }

    /** Press-bounce: 1f → 0.96f → 1f. Call inside a view.setOnClickListener. */
    fun pressBounce(view: View) {
        view.animate()
            .scaleX(0.96f).scaleY(0.96f)
            .setDuration(80)
            .setInterpolator(DecelerateInterpolator())
            .withEndAction {
                view.animate()
                    .scaleX(1f).scaleY(1f)
                    .setDuration(140)
                    .setInterpolator(OvershootInterpolator(2.5f))
                    .start()
            }
            .start()
    }

    /** Count-up int animation for KPI tiles, shown as prefix + value + suffix. */
    fun tickInt(
        target: TextView,
        fromValue: Int = 0,
        toValue: Int,
        duration: Long = 600,
        prefix: String = "",
        suffix: String = "",
    ) {
        ValueAnimator.ofInt(fromValue, toValue).apply {
            this.duration = duration
            interpolator = DecelerateInterpolator()
            // animatedValue is an Int printed without grouping. For example, prefix "+" with 1500
            // shows "+1500".
            addUpdateListener { anim -> target.text = "${prefix}${anim.animatedValue}${suffix}" }
        }.start()
    }

    /**
     * 24dp at density 2.0 gives 48px.
     */
    private fun dpToPx(context: Context, dp: Float): Float =
        dp * context.resources.displayMetrics.density
}
