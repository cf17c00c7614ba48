/*
 * Adds entrance and attention motion to a view tree. apply defers its work with post, then turns
 * off clipping across the tree so moved or scaled children can draw outside their parents. It
 * fades and slides in views whose resource names contain card or tile, with staggered delays, and
 * can pulse text views whose text names a status word. Tags stored under resource ids keep each
 * view from getting the same animation twice, and punch gives one-off press feedback.
 */
package app.telnetia.ui.v2

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.TextView
import app.telnetia.R
import java.util.Locale

object TelnetiaPremiumMotion {
    fun apply(root: View?, breatheActive: Boolean = true) {
        root ?: return
        root.post {
            allowOverflow(root)
            staggerCards(root)
            if (breatheActive) installBreathing(root)
        }
    }

    private fun animationsAllowed(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ValueAnimator.areAnimatorsEnabled() else true

    private fun dp(view: View, value: Int): Float = value * view.resources.displayMetrics.density

    private fun allowOverflow(v: View) {
        // Recurses through every ViewGroup; leaf views have nothing to clip and are skipped.
        if (v is ViewGroup) {
            v.clipChildren = false
            v.clipToPadding = false
            for (i in 0 until v.childCount) allowOverflow(v.getChildAt(i))
        }
    }

    private fun staggerCards(root: View) {
        if (!animationsAllowed()) return
        val cards = mutableListOf<View>()
        collect(root, cards) { v ->
            val rn = resourceName(v)
            rn.startsWith("v2_card") || rn.contains("card") || rn.contains("tile")
        }
        // At most 28 views animate, in depth-first order. The delay stops growing at index 10:
        // index 3 waits 114 ms, while index 15 waits 380 ms like index 10.
        cards.take(28).forEachIndexed { i, card ->
            if (card.getTag(R.id.telnetia_motion_installed) == true) return@forEachIndexed
            card.setTag(R.id.telnetia_motion_installed, true)
            card.alpha = 0f
            card.translationY = dp(card, 16)
            // A hardware layer is used during the fade, and the end action drops it again.
            card.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            card.animate()
                .alpha(1f)
                .translationY(0f)
                .setStartDelay((i.coerceAtMost(10) * 38L))
                .setDuration(330L)
                .setInterpolator(DecelerateInterpolator())
                .withEndAction { card.setLayerType(View.LAYER_TYPE_NONE, null) }
                .start()
        }
    }

    private fun installBreathing(root: View) {
        val targets = mutableListOf<View>()
        collect(root, targets) { v ->
            if (v !is TextView) return@collect false
            // A case-insensitive substring match against the view's current text at the moment
            // apply runs.
            val t = v.text?.toString()?.lowercase(Locale.ROOT).orEmpty()
            t.contains("processing") || t.contains("queued") || t.contains("syncing") || t.contains("live")
        }
        targets.take(12).forEach { breathe(it) }
    }

    fun breathe(view: View) {
        if (!animationsAllowed()) return
        // The tag blocks a second pair of animators on the same view. It is reset on detach, so a
        // later call can start the pulse again.
        if (view.getTag(R.id.telnetia_breathe_installed) == true) return
        view.setTag(R.id.telnetia_breathe_installed, true)

        // Each cycle scales from 1 up to 1.025 and back, a 2.5% swell. With infinite repeats, the
        // pulse runs until the view detaches.
        val scaleX = ObjectAnimator.ofFloat(view, View.SCALE_X, 1f, 1.025f, 1f)
        val scaleY = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f, 1.025f, 1f)
        val animators = listOf(scaleX, scaleY)
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = Unit
            override fun onViewDetachedFromWindow(v: View) {
                animators.forEach { it.cancel() }
                v.setTag(R.id.telnetia_breathe_installed, false)
                // The listener removes itself so a detached view keeps no reference to the
                // cancelled animators.
                v.removeOnAttachStateChangeListener(this)
            }
        })
        animators.forEach {
            it.duration = 1500L
            it.repeatCount = ValueAnimator.INFINITE
            it.interpolator = AccelerateDecelerateInterpolator()
            it.start()
        }
    }

    fun punch(view: View?) {
        view ?: return
        if (!animationsAllowed()) return
        // Cancelling first lets rapid taps restart from the current scale rather than queueing
        // behind a running animation.
        view.animate().cancel()
        // The view shrinks to 94% in 70 ms, then springs back to full size over 210 ms with an
        // overshoot.
        view.animate().scaleX(0.94f).scaleY(0.94f).setDuration(70L).setInterpolator(DecelerateInterpolator())
            .withEndAction {
                view.animate().scaleX(1f).scaleY(1f).setDuration(210L).setInterpolator(OvershootInterpolator(2.8f)).start()
            }.start()
    }

    /**
     * A pre-order walk that tests the starting view itself before its children.
     */
    private fun collect(v: View, out: MutableList<View>, predicate: (View) -> Boolean) {
        if (predicate(v)) out.add(v)
        if (v is ViewGroup) {
            for (i in 0 until v.childCount) collect(v.getChildAt(i), out, predicate)
        }
    }

    /**
     * Views without an id, or whose id has no resource entry, yield an empty string, which matches
     * none of the name tests.
     */
    private fun resourceName(v: View): String = try {
        if (v.id == View.NO_ID) "" else v.resources.getResourceEntryName(v.id).lowercase(Locale.ROOT)
    } catch (_: Throwable) { "" }
}
