/*
 * Adjusts an already inflated home screen view tree in place to fit a compact layout, then keeps
 * the root's bottom padding clear of the system bars. A single recursive pass from the root
 * shrinks tall leaf views, adds side padding to horizontal scrollers, narrows their wide rows and
 * caps large text inside those rows. That pass runs once, synchronously. The insets listener
 * installed afterwards runs whenever insets are dispatched, and it only ever raises the root's
 * bottom padding.
 */
package app.telnetia.ui.v2

import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

object V2HomeMicroRuntimeTuner {
    fun apply(root: View) {
        val density = root.resources.displayMetrics.density

        // Converts dp to px and truncates toward zero, so at density 2.625, dp(44) is 115.5, which
        // becomes 115.
        fun dp(value: Int): Int = (value * density).toInt()

        fun tune(view: View) {
            val lp = view.layoutParams
            // Only leaf views that are neither text nor containers, with a fixed height over
            // 120dp, are affected. MATCH_PARENT and WRAP_CONTENT are negative, so they never pass
            // this check.
            if (view !is TextView && view !is ViewGroup && lp != null && lp.height > dp(120)) {
                lp.height = dp(44)
                view.layoutParams = lp
            }

            if (view is HorizontalScrollView) {
                view.clipToPadding = false
                // Clearing clipToPadding lets row content scroll into the new 14dp left and 34dp
                // right padding.
                view.setPadding(dp(14), view.paddingTop, dp(34), view.paddingBottom)
                val child = view.getChildAt(0)
                if (child is ViewGroup) {
                    for (i in 0 until child.childCount) {
                        val row = child.getChildAt(i)
                        val rowLp = row.layoutParams
                        // Fixed widths over 132dp are cut to 124dp, while negative match or wrap
                        // widths are skipped.
                        if (rowLp != null && rowLp.width > dp(132)) {
                            rowLp.width = dp(124)
                            row.layoutParams = rowLp
                        }
                        if (row is ViewGroup) {
                            shrinkText(row)
                        }
                    }
                }
            }

            if (view is ViewGroup) {
                // Reserve extra bottom space on the root when it has many children.
                if (view === root && view.childCount > 4 && view.paddingBottom < dp(220)) {
                    view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, dp(220))
                    view.clipToPadding = false
                }
                // Recursion also reaches the scroller's own content, after its rows were resized
                // above.
                for (i in 0 until view.childCount) tune(view.getChildAt(i))
            }
        }

        tune(root)

        // Returns the insets unconsumed, and keeps any larger padding. For example, at density 2
        // with a 48px bar the target is 428px, so 440px from the 220dp step stays.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val targetBottomPadding = dp(190) + bars.bottom
            if (v.paddingBottom < targetBottomPadding) {
                v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, targetBottomPadding)
            }
            insets
        }
        // Asks for a fresh dispatch so the listener runs even if insets were already delivered.
        ViewCompat.requestApplyInsets(root)
    }

    // Caps large text (over 38px) at 13sp and two lines, recursing into nested groups.
    private fun shrinkText(group: ViewGroup) {
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            if (child is TextView && child.textSize > 38f) {
                // textSize is in px, and dividing by scaledDensity gives sp. For example, 54px at
                // 3.0 is 18sp, which is set to 13sp.
                child.textSize = 13f.coerceAtMost(child.textSize / child.resources.displayMetrics.scaledDensity)
                child.maxLines = 2
            } else if (child is ViewGroup) {
                shrinkText(child)
            }
        }
    }
}
