/*
 * Extension helpers for LoginActivity. applyV2Insets requests light bar icons and pads login_root
 * above and below by the system-bar insets, keeping its horizontal padding. It returns early when
 * that view is missing.
 */
package app.telnetia.ui

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import app.telnetia.R

fun LoginActivity.applyV2Insets() {
    val root = findViewById<View?>(R.id.login_root) ?: return
    val controller = WindowInsetsControllerCompat(window, root)
    controller.isAppearanceLightStatusBars = false
    controller.isAppearanceLightNavigationBars = false
    ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        view.setPadding(view.paddingLeft, bars.top, view.paddingRight, bars.bottom)
        // The insets are returned unchanged, so child views still receive them.
        insets
    }
}

fun LoginActivity.animateV2Entry() {
}
