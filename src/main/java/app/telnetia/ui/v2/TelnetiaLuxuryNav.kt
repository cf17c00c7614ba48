/*
 * Styles the activity's window bars and its bottom navigation bar. apply first tunes the window,
 * then looks up the navigation view by id and returns early if it is absent. It then sets matching
 * icon and label tints, hides the selected-item indicator and ripple, and paints a gradient
 * background rounded only at the top. Each step that may fail runs inside runCatching, so a
 * failure there skips only that step.
 */
package app.telnetia.ui.v2

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Window
import app.telnetia.R
import com.google.android.material.bottomnavigation.BottomNavigationView

/** Premium-Leiste ohne Pille hinter den Icons, mit oben abgerundeten Ecken. */
object TelnetiaLuxuryNav {
    fun apply(activity: Activity) {
        runCatching { tuneWindow(activity.window) }

        val nav = runCatching { activity.findViewById<BottomNavigationView>(R.id.v2_bottom_nav) }
            .getOrNull() ?: return

        // A negated attribute matches when the state is not set; the checked state is listed first
        // because the first matching state set wins.
        val checked = intArrayOf(android.R.attr.state_checked)
        val unchecked = intArrayOf(-android.R.attr.state_checked)
        // The first color applies to the checked item and the second to the others; the same list
        // also drives label color.
        val icon = intArrayOf(Color.rgb(28, 168, 255), Color.rgb(145, 160, 190))
        nav.itemIconTintList = ColorStateList(arrayOf(checked, unchecked), icon)
        nav.itemTextColor = ColorStateList(arrayOf(checked, unchecked), icon)
        nav.labelVisibilityMode = BottomNavigationView.LABEL_VISIBILITY_LABELED

        nav.itemActiveIndicatorColor = android.content.res.ColorStateList.valueOf(Color.TRANSPARENT)
        // Called by name so that, if the method is not found, runCatching swallows the exception
        // and only the transparent indicator color applies.
        runCatching {
            nav.javaClass
                .getMethod("setItemActiveIndicatorEnabled", Boolean::class.javaPrimitiveType)
                .invoke(nav, false)
        }
        runCatching { nav.itemRippleColor = ColorStateList.valueOf(Color.TRANSPARENT) }

        nav.background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(Color.argb(246, 4, 14, 32), Color.argb(252, 1, 8, 20))
        ).apply {
            // The radii come as x/y pairs for top-left, top-right, bottom-right and bottom-left,
            // so only the two top corners are rounded.
            cornerRadii = floatArrayOf(34f, 34f, 34f, 34f, 0f, 0f, 0f, 0f)
            setStroke(1, Color.argb(110, 31, 121, 210))
        }
        nav.elevation = 24f
        nav.visibility = android.view.View.VISIBLE
    }

    private fun tuneWindow(w: Window) {
        w.statusBarColor = Color.TRANSPARENT
        w.navigationBarColor = Color.rgb(2, 7, 17)
        // Only the light-status-bar bit is cleared and every other flag is kept, so status bar
        // icons draw light over the dark window.
        w.decorView.systemUiVisibility =
            w.decorView.systemUiVisibility and
                android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
    }
}
