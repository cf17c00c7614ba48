/*
 * After a 350 ms delay, checks the current screen for the text "Deal Summaries" and four tab
 * labels, then makes those labels switch what is shown below them when tapped. installNow finds
 * the labels, takes their nearest shared parent and climbs to the first vertical LinearLayout
 * above it. It then adds a tagged LinearLayout host right after the branch holding the tabs.
 * "Overview" shows the matching views that were already there and hides the host; the other tabs
 * hide those views and fill the host with fixed text. Later runs find the host by its tag and
 * reuse it, so installing again does not add a second one.
 */
package app.telnetia.ui.v2

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.LinearLayout
import android.widget.TextView

object TelnetiaDealSummaryTabTapFix {
    /**
     * Marks the inserted host: ensureHost finds it with this tag, and
     * collectOriginalContentAfterTabs skips it.
     */
    private const val HOST_TAG = "telnetia_deal_summary_tab_content_host_v10_10"

    /**
     * Labels must match exactly after trimming, and case matters. "Overview" is first, so
     * commonAncestor starts from its label.
     */
    private val tabs = listOf("Overview", "Signals", "Timeline", "Notes")

    fun install(activity: Activity) {
        // If the window or decor view is null, nothing is scheduled. Any exception thrown during
        // setup is swallowed, which leaves the screen unchanged.
        activity.window?.decorView?.postDelayed(
            {
                try {
                    installNow(activity)
                } catch (_: Throwable) {
                }
            },
            350
        )
    }

    private fun installNow(activity: Activity) {
        val root = activity.window?.decorView?.rootView as? ViewGroup ?: return

        // The match ignores case and accepts the phrase inside longer text anywhere in the tree.
        if (!containsText(root, "Deal Summaries")) return

        // distinctBy keeps the first TextView for each label in depth-first order, so a matching
        // label that appears earlier elsewhere on screen wins over the one in the tab row.
        val tabViews = allTextViews(root)
            .filter { tv -> tabs.contains(tv.text.toString().trim()) }
            .distinctBy { it.text.toString().trim() }
            .associateBy { it.text.toString().trim() }

        // All four labels are required; with any missing, no listeners are set.
        if (tabs.any { !tabViews.containsKey(it) }) return

        val ancestor = commonAncestor(tabs.mapNotNull { tabViews[it] }) ?: return
        // The pair holds the vertical LinearLayout and its direct child that contains the tabs.
        // Only siblings after that child are treated as tab content.
        val contentParent = findVerticalInsertionParent(ancestor) ?: return
        val contentParentGroup = contentParent.first
        val afterViewForInsert = contentParent.second

        // This list is captured once and shared by every listener. Views added to the screen later
        // are never hidden.
        val originalContent = collectOriginalContentAfterTabs(contentParentGroup, afterViewForInsert)
        val hostLayout = ensureHost(activity, contentParentGroup, afterViewForInsert)

        tabViews.forEach { (tab, tv) ->
            tv.isClickable = true
            tv.isFocusable = true
            // The listener is also set on the label's parent when that parent is not shared with
            // the other tabs, so taps on padding around the text switch tabs too.
            tv.setOnClickListener { showTab(tabViews, hostLayout, originalContent, activity, tab) }

            val clickable = (tv.parent as? View)?.takeIf { it !== ancestor }
            clickable?.apply {
                isClickable = true
                isFocusable = true
                setOnClickListener { showTab(tabViews, hostLayout, originalContent, activity, tab) }
            }
        }

        // Styles all labels and starts on Overview, which shows the existing content.
        showTab(tabViews, hostLayout, originalContent, activity, "Overview")
    }

    private fun showTab(
        tabViews: Map<String, TextView>,
        hostLayout: LinearLayout,
        originalContent: List<View>,
        activity: Activity,
        selected: String
    ) {
        tabViews.forEach { (tab, tv) ->
            tv.isClickable = true
            tv.isFocusable = true
            tv.bringToFront()
            tv.typeface = Typeface.DEFAULT_BOLD
            tv.textSize = 15f
            tv.setPadding(dp(activity, 18), dp(activity, 12), dp(activity, 18), dp(activity, 12))
            // Each call builds new drawables, so no two labels share one background instance.
            tv.background = if (tab == selected) selectedBg(activity) else transparentBg(activity)
            tv.setTextColor(
                if (tab == selected) {
                    Color.WHITE
                } else {
                    Color.rgb(185, 197, 222)
                }
            )
        }

        // Overview only switches visibility back; the host keeps whatever it last rendered, but it
        // stays hidden.
        if (selected == "Overview") {
            hostLayout.visibility = View.GONE
            originalContent.forEach { it.visibility = View.VISIBLE }
        } else {
            originalContent.forEach { it.visibility = View.GONE }
            hostLayout.visibility = View.VISIBLE
            renderTab(activity, hostLayout, selected)
        }
    }

    private fun renderTab(activity: Activity, host: LinearLayout, tab: String) {
        // The host is rebuilt on every selection, so repeated taps replace its children instead of
        // adding more.
        host.removeAllViews()
        host.orientation = LinearLayout.VERTICAL
        host.setPadding(dp(activity, 22), dp(activity, 20), dp(activity, 22), dp(activity, 22))
        host.background = cardBg(activity)

        val title = TextView(activity).apply {
            text = when (tab) {
                "Signals" -> "Key Signals"
                "Timeline" -> "Deal Timeline"
                "Notes" -> "Deal Notes"
                else -> tab
            }
            setTextColor(Color.WHITE)
            textSize = 26f
            typeface = Typeface.DEFAULT_BOLD
        }

        val body = TextView(activity).apply {
            // The body is fixed text that does not depend on any deal. An unknown tab gets an
            // empty body under a title equal to its name.
            text = when (tab) {
                "Signals" -> "What went well\n" +
                    "• Customer showed interest\n" +
                    "• Needs clearly discussed\n\n" +
                    "Needs attention\n" +
                    "• Pricing / timeline should be confirmed\n" +
                    "• Decision maker and next follow-up should be captured"

                "Timeline" -> "1. Conversation captured\n" +
                    "2. Interest and business context detected\n" +
                    "3. Needs / objections reviewed\n" +
                    "4. Pending confirmation: price, urgency, decision maker\n" +
                    "5. Next best action: follow up with clear proposal"

                "Notes" -> "Notes are ready for this deal summary.\n\n" +
                    "Suggested notes:\n" +
                    "• Confirm budget and buying timeline\n" +
                    "• Ask who approves final decision\n" +
                    "• Send short follow-up with next action\n" +
                    "• Mark this deal as warm until more data is available"

                else -> ""
            }
            setTextColor(Color.rgb(224, 232, 246))
            textSize = 17f
            // Adds 3 dp to each line and multiplies the spacing by 1.08.
            setLineSpacing(dp(activity, 3).toFloat(), 1.08f)
            setPadding(0, dp(activity, 16), 0, 0)
        }

        host.addView(title)
        host.addView(body)
    }

    private fun ensureHost(activity: Activity, parent: ViewGroup, after: View): LinearLayout {
        // The search covers only this parent's subtree, and it assumes the tagged view is the
        // LinearLayout created below.
        findTagged(parent, HOST_TAG)?.let { return it as LinearLayout }

        val host = LinearLayout(activity).apply {
            tag = HOST_TAG
            visibility = View.GONE
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, dp(activity, 18), 0, dp(activity, 18))
            }
        }

        // Example: if `after` is child 2 of 5, the host goes in at index 3, ahead of the existing
        // content. If `after` is the last child, index + 1 equals childCount and the host is
        // appended.
        val index = parent.indexOfChild(after)
        if (index >= 0 && index + 1 <= parent.childCount) {
            parent.addView(host, index + 1)
        } else {
            parent.addView(host)
        }

        return host
    }

    /**
     * A sibling is kept only if some TextView inside it contains one of the three phrases,
     * ignoring case. Other siblings stay visible on every tab.
     */
    private fun collectOriginalContentAfterTabs(parent: ViewGroup, after: View): List<View> {
        val out = mutableListOf<View>()
        val index = parent.indexOfChild(after)
        if (index < 0) return out

        for (i in index + 1 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (child.tag == HOST_TAG) continue
            if (containsText(child, "Key Signals") ||
                containsText(child, "What went well") ||
                containsText(child, "Needs attention")
            ) {
                out.add(child)
            }
        }

        return out
    }

    /**
     * Walks depth-first in pre-order, and the root itself is included when it is a TextView.
     */
    private fun allTextViews(v: View): List<TextView> {
        val out = mutableListOf<TextView>()
        fun walk(x: View) {
            if (x is TextView) out.add(x)
            if (x is ViewGroup) {
                for (i in 0 until x.childCount) walk(x.getChildAt(i))
            }
        }
        walk(v)
        return out
    }

    private fun containsText(v: View, needle: String): Boolean {
        if ((v as? TextView)?.text?.toString()?.contains(needle, ignoreCase = true) == true) return true
        if (v is ViewGroup) {
            for (i in 0 until v.childCount) {
                if (containsText(v.getChildAt(i), needle)) return true
            }
        }
        return false
    }

    /**
     * Because ancestorsOf lists parents from nearest upward, the first candidate that contains
     * every view is the nearest shared one. Example: if the labels sit in row R inside card C, the
     * list is [R, C, …] and R is returned.
     */
    private fun commonAncestor(views: List<View>): ViewGroup? {
        if (views.isEmpty()) return null
        val first = views.first()
        val ancestors = ancestorsOf(first)
        return ancestors.firstOrNull { candidate ->
            views.all { v -> isAncestor(candidate, v) }
        }
    }

    /**
     * `start` itself is never accepted, only the ViewGroups above it. Example: if tab row R is
     * inside a horizontal bar B inside a vertical list L, the result is (L, B).
     */
    private fun findVerticalInsertionParent(start: View): Pair<ViewGroup, View>? {
        var child: View = start
        var parent = child.parent as? ViewGroup
        while (parent != null) {
            if (parent is LinearLayout && parent.orientation == LinearLayout.VERTICAL) {
                return parent to child
            }
            child = parent
            parent = parent.parent as? ViewGroup
        }
        return null
    }

    private fun ancestorsOf(v: View): List<ViewGroup> {
        val out = mutableListOf<ViewGroup>()
        var p: ViewParent? = v.parent
        while (p is ViewGroup) {
            out.add(p)
            p = p.parent
        }
        return out
    }

    /**
     * A view is never its own ancestor, because the walk starts at its parent.
     */
    private fun isAncestor(ancestor: ViewGroup, child: View): Boolean {
        var p: ViewParent? = child.parent
        while (p is ViewGroup) {
            if (p === ancestor) return true
            p = p.parent
        }
        return false
    }

    /**
     * Tags are compared with equals, and the first match in pre-order is returned.
     */
    private fun findTagged(root: View, tag: String): View? {
        if (root.tag == tag) return root
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) {
                findTagged(root.getChildAt(i), tag)?.let { return it }
            }
        }
        return null
    }

    private fun selectedBg(activity: Activity) = GradientDrawable().apply {
        cornerRadius = dp(activity, 15).toFloat()
        setColor(Color.rgb(128, 66, 186))
        setStroke(dp(activity, 1), Color.rgb(181, 86, 255))
    }

    private fun transparentBg(activity: Activity) = GradientDrawable().apply {
        cornerRadius = dp(activity, 15).toFloat()
        setColor(Color.TRANSPARENT)
    }

    private fun cardBg(activity: Activity) = GradientDrawable().apply {
        cornerRadius = dp(activity, 16).toFloat()
        setColor(Color.rgb(6, 42, 48))
        setStroke(dp(activity, 1), Color.rgb(27, 108, 124))
    }

    private fun dp(activity: Activity, value: Int): Int {
        // Converts dp to pixels and truncates. Example: 18 dp at a density of 2.75 gives 49.5,
        // which becomes 49 px.
        return (value * activity.resources.displayMetrics.density).toInt()
    }
}
