/*
 * Stateless helpers that prepare an activity and its views for edge-to-edge drawing. They give
 * dark transparent system bars, scroll padding that follows the system-bar insets, unclipped view
 * trees and ellipsized text. Once applyDarkSystemBars turns off decor fitting, content draws under
 * the bars, and protectScroll pushes it clear by adding their insets as padding.
 */
package app.telnetia.ui.v2

import android.app.Activity
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

object V725LayoutGuard {
    /**
     * Truncates rather than rounds: 2 dp at density 2.75 gives 5 px.
     */
    private fun dp(view: View, value: Int): Int = (value * view.resources.displayMetrics.density).toInt()

    fun applyDarkSystemBars(activity: Activity) {
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
        @Suppress("DEPRECATION")
        activity.window.statusBarColor = Color.TRANSPARENT
        @Suppress("DEPRECATION")
        activity.window.navigationBarColor = Color.rgb(2, 8, 23)
        val controller = WindowInsetsControllerCompat(activity.window, activity.window.decorView)
        // False asks for light icons, which stay readable on the dark bars.
        controller.isAppearanceLightStatusBars = false
        controller.isAppearanceLightNavigationBars = false
    }

    fun protectScroll(scroll: ScrollView, extraBottomDp: Int = 96, extraTopDp: Int = 0) {
        scroll.isFillViewport = true
        scroll.clipToPadding = false
        scroll.clipChildren = false
        // The starting padding is captured once, so each later inset dispatch adds to it instead
        // of stacking.
        val left = scroll.paddingLeft
        val top = scroll.paddingTop
        val right = scroll.paddingRight
        val bottom = scroll.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(scroll) { v, insets ->
            val sys = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // With a bottom padding of 0, a 48 px navigation bar and 96 dp at density 2, the
            // bottom padding becomes 0 + 48 + 192 = 240 px.
            v.setPadding(left, top + sys.top + dp(v, extraTopDp), right, bottom + sys.bottom + dp(v, extraBottomDp))
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }
        // Requests a dispatch, so the padding is applied even if insets were already delivered.
        ViewCompat.requestApplyInsets(scroll)
    }

    fun allowOverflowTree(view: View?) {
        if (view == null) return
        if (view is ViewGroup) {
            view.clipChildren = false
            view.clipToPadding = false
            // Recurses through every descendant group; views that are not groups are left
            // unchanged.
            for (i in 0 until view.childCount) allowOverflowTree(view.getChildAt(i))
        }
    }

    fun safeTitle(tv: TextView, maxLines: Int = 1) {
        tv.includeFontPadding = true
        tv.maxLines = maxLines
        tv.ellipsize = TextUtils.TruncateAt.END
    }

    fun safeBody(tv: TextView, maxLines: Int = 2) {
        tv.includeFontPadding = true
        tv.maxLines = maxLines
        tv.ellipsize = TextUtils.TruncateAt.END
        tv.setLineSpacing(dp(tv, 2).toFloat(), 1.0f)
    }
}
