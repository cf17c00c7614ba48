/*
 * UI helpers that throttle repeated taps, allow only one guarded job at a time, turn off child
 * clipping, and pad the first scroll view so bottom content stays reachable. Tap times are kept
 * per view, while the busy flag is shared by every caller of runSingleUiJob.
 */
package app.telnetia.ui.v2

import android.app.Activity
import android.os.SystemClock
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicBoolean

object TelnetiaWorkflowGuard {
    /**
     * Weak keys let views that are no longer referenced be collected along with their timestamps.
     */
    private val lastClickMap = WeakHashMap<View, Long>()
    private val globalBusy = AtomicBoolean(false)

    /**
     * Rounds to the nearest pixel; for example, 132 at density 2.75 gives 363.5, which truncates
     * to 363.
     */
    fun dp(view: View, value: Int): Int =
        (value * view.resources.displayMetrics.density + 0.5f).toInt()

    fun protectClick(view: View, minGapMs: Long = 550L, action: () -> Unit) {
        val now = SystemClock.elapsedRealtime()
        val last = lastClickMap[view] ?: 0L
        // Only accepted taps update the stored time, so a dropped tap does not extend the window.
        if (now - last < minGapMs) return
        lastClickMap[view] = now
        action()
    }

    fun runSingleUiJob(startView: View? = null, action: () -> Unit) {
        // A call made while busy returns at once; its action is neither run nor queued.
        if (!globalBusy.compareAndSet(false, true)) return
        startView?.isEnabled = false
        try {
            action()
        } finally {
            // With a view, the view and the flag stay locked for 900 ms after the action returns
            // or throws, absorbing follow-up taps. Without a view, the flag is cleared right away.
            startView?.postDelayed({
                startView.isEnabled = true
                globalBusy.set(false)
            }, 900L)
            if (startView == null) globalBusy.set(false)
        }
    }

    fun applyScreenSafety(root: View) {
        disableClip(root)
        addBottomSafePadding(root)
        // The pass repeats after 350 ms to catch views that were added or laid out after the first
        // pass.
        root.postDelayed({
            disableClip(root)
            addBottomSafePadding(root)
        }, 350L)
    }

    private fun disableClip(view: View) {
        if (view is ViewGroup) {
            view.clipChildren = false
            view.clipToPadding = false
            for (index in 0 until view.childCount) {
                disableClip(view.getChildAt(index))
            }
        }
    }

    private fun addBottomSafePadding(root: View) {
        val scroll = findScroll(root) ?: return
        val extra = dp(scroll, 132)
        // Padding is only raised to 132dp, never added to, so repeated calls are idempotent and
        // any larger padding is kept.
        if (scroll.paddingBottom < extra) {
            scroll.setPadding(scroll.paddingLeft, scroll.paddingTop, scroll.paddingRight, extra)
        }
        scroll.clipToPadding = false
        scroll.clipChildren = false
    }

    /**
     * The search is depth-first in child order and returns the first ScrollView or
     * NestedScrollView it finds.
     */
    private fun findScroll(view: View): ViewGroup? {
        if (view is ScrollView) return view
        if (view is NestedScrollView) return view
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                val found = findScroll(view.getChildAt(index))
                if (found != null) return found
            }
        }
        return null
    }

    fun hardenText(textView: TextView) {
        textView.maxLines = 2
        textView.ellipsize = TextUtils.TruncateAt.END
        textView.includeFontPadding = false
    }

    fun hardenActivity(activity: Activity) {
        // Applies the safety pass to the activity window's entire view tree.
        val root = activity.window.decorView.rootView ?: return
        applyScreenSafety(root)
    }
}
