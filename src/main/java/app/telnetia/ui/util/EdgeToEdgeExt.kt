package app.telnetia.ui.util

import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Enables edge-to-edge drawing with fully transparent status and navigation bars,
 * so content draws behind both bars.
 */
fun ComponentActivity.applyTelnetiaEdgeToEdge() {
    // 0 = fully transparent, no tint
    enableEdgeToEdge(
        statusBarStyle     = androidx.activity.SystemBarStyle.dark(0),
        navigationBarStyle = androidx.activity.SystemBarStyle.dark(0)
    )
}

/**
 * Apply top+bottom insets to a root View so content is not hidden
 * behind system bars.
 *
 * @param top    apply top inset (status bar height)
 * @param bottom apply bottom inset (nav bar height)
 */
fun View.applySystemBarPadding(top: Boolean = true, bottom: Boolean = true) {
    // Initial padding is captured once, outside the listener, so each inset pass adds to the
    // layout's own padding and not to padding an earlier pass already grew. For example, 16px top
    // plus a 24px bar gives 40px on every pass, never 64.
    val initialLeft   = paddingLeft
    val initialTop    = paddingTop
    val initialRight  = paddingRight
    val initialBottom = paddingBottom

    ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        v.setPadding(
            initialLeft,
            initialTop    + if (top)    bars.top    else 0,
            initialRight,
            initialBottom + if (bottom) bars.bottom else 0
        )
        insets // return unchanged so children can also read insets
    }
    // Without this request, an already-attached view may not get the listener called until the
    // insets next change.
    ViewCompat.requestApplyInsets(this)
}

/**
 * Apply insets as MARGINS (not padding) on top of the view's initial margins.
 * Does nothing if the view's layout params are not margin layout params.
 */
fun View.applySystemBarMargins(top: Boolean = true, bottom: Boolean = true) {
    // Only views whose params carry margins are handled. Margins are captured once for the same
    // reason as the padding above.
    val lp = layoutParams as? ViewGroup.MarginLayoutParams ?: return
    val initLeft   = lp.leftMargin
    val initTop    = lp.topMargin
    val initRight  = lp.rightMargin
    val initBottom = lp.bottomMargin

    // Reassigning layoutParams in the listener makes the view lay out again. Mutating the margins
    // alone would not.
    ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        (v.layoutParams as ViewGroup.MarginLayoutParams).apply {
            leftMargin   = initLeft
            topMargin    = initTop    + if (top)    bars.top    else 0
            rightMargin  = initRight
            bottomMargin = initBottom + if (bottom) bars.bottom else 0
        }.also { v.layoutParams = it }
        insets
    }
    ViewCompat.requestApplyInsets(this)
}

/**
 * Recursively disables child clipping on all ViewGroups in this hierarchy.
 *
 * This walks every ViewGroup recursively, so avoid calling it on hot paths.
 */
fun View.allowChildOverflowRecursively() {
    // Views that are not ViewGroups end the recursion.
    val vg = this as? ViewGroup ?: return
    vg.clipChildren  = false
    vg.clipToPadding = false
    for (i in 0 until vg.childCount) {
        vg.getChildAt(i).allowChildOverflowRecursively()
    }
}

/**
 * Apply system bar insets as padding to the root content view of an Activity
 * and let its children draw outside their bounds.
 *
 * Uses [applySystemBarPadding] for self-managed content areas.
 */
fun ComponentActivity.applyContentSystemBarPadding(top: Boolean = true, bottom: Boolean = true) {
    val content = findViewById<View>(android.R.id.content) ?: return
    content.applySystemBarPadding(top = top, bottom = bottom)
    // Clipping is turned off so children can draw into the padding just added.
    content.allowChildOverflowRecursively()
}

/**
 * Forms of the helpers above that take their target as an argument, the way most screens call
 * them (`applyTelnetiaEdgeToEdge(this)`, `applyContentSystemBarPadding(this)`,
 * `applySystemBarPadding(root)`); each hands over to the receiver form with its defaults.
 */
@JvmName("applyTelnetiaEdgeToEdgeTo")
fun applyTelnetiaEdgeToEdge(activity: ComponentActivity) = activity.applyTelnetiaEdgeToEdge()

fun applyContentSystemBarPadding(activity: ComponentActivity) = activity.applyContentSystemBarPadding()

fun applySystemBarPadding(view: View) = view.applySystemBarPadding()
