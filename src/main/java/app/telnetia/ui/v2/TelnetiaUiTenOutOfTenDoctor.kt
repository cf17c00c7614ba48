package app.telnetia.ui.v2

import android.app.Activity
import android.graphics.Typeface
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView

/**
 * UI polish pass over an activity's view tree.
 * It does not replace XML layouts; instead it patches controls
 * with minimum touch targets, scroll padding and safer ellipsis/multi-line behavior.
 */
object TelnetiaUiTenOutOfTenDoctor {
    fun install(activity: Activity) {
        val root = activity.findViewById<View>(android.R.id.content) ?: return
        apply(root)
        // Passes run again after layout and at 350 ms and 1 s to catch views added later. Repeats
        // do no harm, since sizes and padding only ever grow.
        root.post { apply(root) }
        root.postDelayed({ apply(root) }, 350)
        root.postDelayed({ apply(root) }, 1000)
    }

    fun apply(root: View?) {
        if (root == null) return
        walk(root)
    }

    private fun walk(v: View) {
        if (v is ViewGroup) {
            v.clipChildren = false
            v.clipToPadding = false
        }
        when (v) {
            is ScrollView -> protectScroll(v)
            is NestedScrollView -> protectScroll(v)
            is RecyclerView -> protectScroll(v)
            is HorizontalScrollView -> {
                v.isHorizontalScrollBarEnabled = false
            }
            is TextView -> protectText(v)
        }
        if (v.isClickable || v.hasOnClickListeners()) {
            val dp48 = dp(v, 48)
            if (v.minimumHeight < dp48) v.minimumHeight = dp48
            // Width is forced only for short labels of 12 characters or fewer, so longer text
            // buttons keep their own width.
            if (v.minimumWidth < dp48 && v is TextView && v.text.length <= 12) v.minimumWidth = dp48
            v.isFocusable = true
        }
        if (v is ViewGroup) {
            for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
    }

    private fun protectScroll(v: View) {
        // Enforce minimum top and bottom padding on scrolling containers.
        val needBottom = dp(v, 260)
        val needTop = dp(v, 10)
        // Padding only grows and larger existing values are kept. At density 2, the bottom minimum
        // is 520 px.
        if (v.paddingBottom < needBottom || v.paddingTop < needTop) {
            v.setPadding(v.paddingLeft, maxOf(v.paddingTop, needTop), v.paddingRight, maxOf(v.paddingBottom, needBottom))
        }
        if (v is ViewGroup) v.clipToPadding = false
    }

    private fun protectText(tv: TextView) {
        tv.includeFontPadding = false
        val text = tv.text?.toString() ?: ""
        // Views without an id make the lookup throw. The name then becomes "" and the view is not
        // treated as nav, chip or tab.
        val idName = runCatching { tv.resources.getResourceEntryName(tv.id) }.getOrDefault("")
        val isNavOrChip = idName.contains("nav", true) || idName.contains("chip", true) || idName.contains("tab", true)
        if (!isNavOrChip && text.length > 14) {
            if (tv.maxLines == 1) tv.maxLines = 2
            // Ellipsize is changed only when one is already set.
            if (tv.ellipsize != null && text.length > 22) tv.ellipsize = TextUtils.TruncateAt.END
        }
        // Very long large bold headings get at least two lines.
        if (text.length > 34 && tv.typeface != null && tv.typeface.style == Typeface.BOLD && tv.textSize > dp(tv, 22)) {
            tv.maxLines = maxOf(tv.maxLines, 2)
        }
    }

    /**
     * Rounds to the nearest pixel: 48 at density 2.625 gives 126.
     */
    private fun dp(v: View, value: Int): Int = (value * v.resources.displayMetrics.density + 0.5f).toInt()
}
