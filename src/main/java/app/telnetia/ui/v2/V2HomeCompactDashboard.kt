/*
 * Shrinks an existing dashboard view tree so more of it fits on screen, then keeps its bottom
 * clear of the system bars. The tree walk cuts oversized margins, heights and top padding, narrows
 * cards in horizontal carousels and reduces their text. hasImportantContent decides how hard a
 * tall view is cut. It checks whether the view's text, or any descendant's text, contains one of
 * the listed words, and it scans the whole subtree again at each node.
 */
package app.telnetia.ui.v2

import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

object V2HomeCompactDashboard {
    fun apply(root: View) {
        val density = root.resources.displayMetrics.density
        // Posting defers the work to a later UI-thread message, so views added before it runs are
        // included in the walk.
        root.post {
            compact(density, root)
            // Only raises the bottom padding and never lowers it. For example, a 48px bar at
            // density 3 needs 48 + 516 = 564px.
            ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
                val nav = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                // Reserve room above the bottom system bar.
                val requiredPadding = nav.bottom + dp(density, 172)
                if (v.paddingBottom < requiredPadding) {
                    v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, requiredPadding)
                }
                insets
            }
            // Requests an insets pass so the new listener runs now, not only on the next insets
            // change.
            ViewCompat.requestApplyInsets(root)
        }
    }

    /**
     * Non-text views give an empty string, so they count as important only through their children.
     */
    private fun textOf(view: View): String = (view as? TextView)?.text?.toString().orEmpty()

    /**
     * Matches are case-insensitive substrings. The first matching view in a depth-first search
     * ends the search with true.
     */
    private fun hasImportantContent(view: View): Boolean {
        val t = textOf(view)
        if (
            t.contains("Good", ignoreCase = true) ||
            t.contains("Telnetia", ignoreCase = true) ||
            t.contains("Deal", ignoreCase = true) ||
            t.contains("Record", ignoreCase = true) ||
            t.contains("Upload", ignoreCase = true) ||
            t.contains("Scan", ignoreCase = true) ||
            t.contains("History", ignoreCase = true) ||
            t.contains("Scanned Audio", ignoreCase = true)
        ) return true
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                if (hasImportantContent(view.getChildAt(i))) return true
            }
        }
        return false
    }



    /**
     * Truncates like V2FeatureUi.dp, so 90dp at density 2.625 is 236px.
     */
    private fun dp(density: Float, value: Int): Int = (value * density).toInt()

    private fun shrinkText(view: View) {
        if (view is TextView) {
            // Converts pixels to sp. For example, 48px at scaledDensity 3 is 16sp, which is above
            // 14 and becomes 13sp, while exactly 14sp is kept. Every TextView is limited to two
            // lines either way.
            val sp = view.textSize / view.resources.displayMetrics.scaledDensity
            if (sp > 14f) view.textSize = 13f
            view.maxLines = 2
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) shrinkText(view.getChildAt(i))
        }
    }

    private fun compact(density: Float, view: View) {
        val params = view.layoutParams
        val important = hasImportantContent(view)

        if (params != null) {
            if (params is ViewGroup.MarginLayoutParams) {
                // Top margins over 90dp drop to 24dp, and bottom margins over 220dp drop to 80dp.
                if (params.topMargin > dp(density, 90)) params.topMargin = dp(density, 24)
                if (params.bottomMargin > dp(density, 220)) params.bottomMargin = dp(density, 80)
                // Assigning the params again makes the view lay itself out with the new margins.
                view.layoutParams = params
            }
            // Views with none of the words that are taller than 90dp collapse to 24dp.
            // MATCH_PARENT and WRAP_CONTENT are negative, so they never reach these cuts.
            if (!important && params.height > dp(density, 90)) {
                params.height = dp(density, 24)
                view.layoutParams = params
            }
            // Views with important words keep their content but are capped at 180dp once taller
            // than 300dp.
            if (important && params.height > dp(density, 300)) {
                params.height = dp(density, 180)
                view.layoutParams = params
            }
        }

        if (view.paddingTop > dp(density, 90)) view.setPadding(view.paddingLeft, dp(density, 24), view.paddingRight, view.paddingBottom)
        if (view is HorizontalScrollView) {
            // Give the carousel trailing room and narrow its wide cards so the last one is not clipped.
            view.clipToPadding = false
            view.isHorizontalScrollBarEnabled = false
            view.setPadding(dp(density, 12), view.paddingTop, dp(density, 42), view.paddingBottom)
            // Only the first child is examined, and its children are treated as the carousel
            // cards.
            val child = view.getChildAt(0)
            if (child is ViewGroup) {
                for (i in 0 until child.childCount) {
                    val card = child.getChildAt(i)
                    val cardParams = card.layoutParams
                    // Cards wider than 132dp become 118dp. Cards using MATCH_PARENT or
                    // WRAP_CONTENT widths are negative and left alone.
                    if (cardParams != null && cardParams.width > dp(density, 132)) {
                        cardParams.width = dp(density, 118)
                        card.layoutParams = cardParams
                    }
                    shrinkText(card)
                }
            }
        }
        if (view is ScrollView) {
            view.clipToPadding = false
            // A vertical scroll view gets at least 32dp of bottom padding, which stays scrollable
            // because clipToPadding is off.
            if (view.paddingBottom < dp(density, 32)) {
                view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, dp(density, 32))
            }
        }

        // Children are visited after the parent is adjusted, so carousel cards pass through
        // compact as well.
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) compact(density, view.getChildAt(i))
        }
    }
}
