/*
 * Hooks every activity once install has run. On creation it makes the window draw behind the
 * system bars and sets the bar colors and icon appearance. On creation and on each resume it then
 * posts a pass over the content view tree. That pass adds tap feedback, tunes recyclers and list
 * views, turns off clipping on other view groups, and plays a short entrance animation once per
 * content root.
 */
package app.telnetia.ui.premium

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AbsListView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.recyclerview.widget.RecyclerView
import app.telnetia.R
import app.telnetia.ui.util.installTapFeedbackRecursively

/**
 * Global premium UI runtime, applied to every activity.
 * Existing views get:
 *  - immersive edge-to-edge positioning
 *  - consistent tap feedback
 *  - recycler scroll/animation tuning
 */
object TelnetiaPremiumRuntime {
    @Volatile private var installed = false

    fun install(app: Application) {
        // A second call returns here, so the lifecycle callbacks are registered at most once per
        // process.
        if (installed) return
        installed = true
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                // A failure while tuning the window is swallowed, so the posted pass on the next
                // line still runs.
                runCatching { tuneWindow(activity.window) }
                // Posting defers the pass until after the activity's onCreate returns, so views
                // set there are already in the tree.
                activity.window.decorView.post { enhance(activity) }
            }
            override fun onActivityResumed(activity: Activity) {
                // Resume repeats the pass so views added since creation are tuned too; re-applying
                // the same settings to already-tuned views changes nothing.
                activity.window.decorView.post { enhance(activity) }
            }
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    fun enhance(activity: Activity) {
        // Without a content frame nothing is enhanced.
        val root = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        root.installTapFeedbackRecursively()
        // RecyclerView and AbsListView are matched before the ViewGroup branch, so those lists
        // keep their default clipping.
        root.walk { view ->
            when (view) {
                is RecyclerView -> optimizeRecycler(view)
                is AbsListView -> view.isScrollingCacheEnabled = false
                is ViewGroup -> {
                    view.clipToPadding = false
                    view.clipChildren = false
                }
            }
        }
        // The tag marks the root so the entrance animation plays on the first pass only, not again
        // on each resume.
        if (root.getTag(R.id.tap_feedback_installed) != "premium_enter_done") {
            root.setTag(R.id.tap_feedback_installed, "premium_enter_done")
            root.alpha = 0.98f
            // Converts 4 dp to pixels, for example 12 px at density 3, which then eases back to 0
            // over 180 ms.
            root.translationY = 4f * root.resources.displayMetrics.density
            root.animate().alpha(1f).translationY(0f).setDuration(180L).start()
        }
    }

    private fun tuneWindow(window: Window) {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.navigationBarColor = 0xFF050B17.toInt()
        window.statusBarColor = 0x00000000
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.isAppearanceLightStatusBars = false
        controller.isAppearanceLightNavigationBars = false
    }

    private fun optimizeRecycler(rv: RecyclerView) {
        rv.setHasFixedSize(false)
        // Keeps up to 12 off-screen item views for reuse before they are handed to the shared
        // pool.
        rv.setItemViewCacheSize(12)
        rv.isNestedScrollingEnabled = false
        // A recycler with no item animator is left without timing changes.
        rv.itemAnimator?.apply {
            addDuration = 120L
            removeDuration = 100L
            moveDuration = 160L
            changeDuration = 120L
        }
        ViewCompat.setHasTransientState(rv, false)
    }

    /**
     * Pre-order depth-first walk: each parent is visited before its children, and recursion goes
     * as deep as the view tree.
     */
    private fun View.walk(block: (View) -> Unit) {
        block(this)
        if (this is ViewGroup) {
            for (i in 0 until childCount) getChildAt(i).walk(block)
        }
    }
}
