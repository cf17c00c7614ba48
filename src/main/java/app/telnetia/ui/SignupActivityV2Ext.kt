/*
 * These are extensions called from SignupActivity.onCreate. applyV2Insets sets light-coloured
 * system bar icons and pads the root view for the system bars.
 */
package app.telnetia.ui

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.telnetia.R

fun SignupActivity.applyV2Insets() {
    val root = findViewById<View>(R.id.signup_root) ?: return
    val ctrl = androidx.core.view.WindowInsetsControllerCompat(window, root)
    ctrl.isAppearanceLightStatusBars = false
    ctrl.isAppearanceLightNavigationBars = false
    // Only the top and bottom padding follow the bar insets, and the side padding is kept. The
    // insets are returned unconsumed, so child views still receive them.
    ViewCompat.setOnApplyWindowInsetsListener(root) { v, ins ->
        val bars = ins.getInsets(WindowInsetsCompat.Type.systemBars())
        v.setPadding(v.paddingLeft, bars.top, v.paddingRight, bars.bottom)
        ins
    }
}

fun SignupActivity.animateV2Entry() {
    // Intentionally empty.
}
