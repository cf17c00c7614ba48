/*
 * Restyles the bottom navigation bar and pads scrollable views and fragment roots so their content
 * can scroll clear of the bar. install finds the bar, the host and the content view by id, styles
 * the bar, sizes it from window insets and schedules padding passes over both roots. applyToRoot
 * posts applyNow several times, and each run walks the whole subtree, raising bottom padding to a
 * fixed clearance and top padding to a small minimum. Views padded by an earlier run are not
 * changed again unless their padding has since dropped, so later runs mostly reach views attached
 * in between.
 */
package app.telnetia.ui.v2

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ScrollView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import app.telnetia.R
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * Final polish layer.
 *
 * Applies the bottom-nav tint/spacing polish and gives scrollable views and
 * fragment roots enough bottom clearance to stay clear of the navigation bar.
 */
object TelnetiaFinalTenPolish {
    /**
     * The bar's height is this base plus the bottom system-bar inset; at density 2.0 with a 48 px
     * inset it becomes 164 + 48 = 212 px.
     */
    private const val NAV_BASE_DP = 82
    /**
     * Bottom padding given to every matched view, whether or not its content needs it; at density
     * 2.0 this is 584 px.
     */
    private const val BOTTOM_CLEARANCE_DP = 292

    fun install(activity: Activity) {
        // Each lookup is wrapped so a missing id yields null, and every later step tolerates a
        // null view.
        val nav = runCatching { activity.findViewById<BottomNavigationView?>(R.id.v2_bottom_nav) }.getOrNull()
        val host = runCatching { activity.findViewById<ViewGroup?>(R.id.v2_nav_host) }.getOrNull()
        val content = runCatching { activity.findViewById<ViewGroup?>(android.R.id.content) }.getOrNull()

        polishNav(nav)
        host?.clipChildren = true
        host?.clipToPadding = true

        nav?.let {
            // Runs on each insets dispatch, so height and padding follow changes in the system-bar
            // inset; the insets are returned without being consumed.
            ViewCompat.setOnApplyWindowInsetsListener(it) { view, insets ->
                val sys = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                val target = dp(view, NAV_BASE_DP) + sys.bottom
                // Assigning layoutParams requests a new layout, so it happens only when the height
                // actually differs.
                if (view.layoutParams?.height != target) {
                    view.layoutParams = view.layoutParams.apply { height = target }
                }
                view.updatePadding(top = dp(view, 7), bottom = sys.bottom + dp(view, 6))
                polishNav(view as? BottomNavigationView)
                insets
            }
            // Forces a dispatch so the listener runs even if insets were delivered before it was
            // set.
            ViewCompat.requestApplyInsets(it)
        }

        applyToRoot(host)
        applyToRoot(content)
        // The host is padded again once posted and after 250 and 800 ms, each time with a restyle
        // of the bar, which reaches children the host gains after install returns.
        host?.post { applyToRoot(host); polishNav(nav) }
        host?.postDelayed({ applyToRoot(host); polishNav(nav) }, 250)
        host?.postDelayed({ applyToRoot(host); polishNav(nav) }, 800)
    }

    fun applyToRoot(root: View?) {
        root ?: return
        // One Runnable is posted four times (now, then at 120, 420 and 980 ms), so a single call
        // produces four full subtree walks.
        val runnable = Runnable { applyNow(root) }
        root.post(runnable)
        root.postDelayed(runnable, 120)
        root.postDelayed(runnable, 420)
        root.postDelayed(runnable, 980)
    }

    fun polishNav(nav: BottomNavigationView?) {
        nav ?: return
        val states = arrayOf(
            intArrayOf(android.R.attr.state_checked),
            intArrayOf(-android.R.attr.state_checked)
        )
        // Colors pair with states by index: the first for the checked item, the second for all
        // others.
        val colors = intArrayOf(Color.rgb(20, 165, 255), Color.rgb(146, 162, 196))
        // Each setter is wrapped on its own so one failing call does not stop the rest.
        runCatching { nav.itemIconTintList = ColorStateList(states, colors) }
        runCatching { nav.setItemTextColor(ColorStateList(states, colors)) }
        runCatching { nav.itemRippleColor = ColorStateList.valueOf(Color.TRANSPARENT) }
        runCatching { nav.itemActiveIndicatorColor = ColorStateList.valueOf(Color.TRANSPARENT) }
        // Looked up reflectively since not every Material version has it.
        runCatching {
            nav.javaClass.getMethod("setItemActiveIndicatorEnabled", Boolean::class.javaPrimitiveType)
                .invoke(nav, false)
        }
        runCatching { nav.labelVisibilityMode = BottomNavigationView.LABEL_VISIBILITY_LABELED }

        val background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(Color.argb(246, 4, 14, 32), Color.argb(252, 1, 8, 20))
        ).apply {
            // The eight values are x/y radius pairs for top-left, top-right, bottom-right and
            // bottom-left, so only the top corners are rounded.
            cornerRadii = floatArrayOf(36f, 36f, 36f, 36f, 0f, 0f, 0f, 0f)
            setStroke(1, Color.argb(145, 34, 128, 216))
        }
        nav.background = background
        nav.elevation = dp(nav, 24).toFloat()
        nav.clipToOutline = false
        nav.visibility = View.VISIBLE
        nav.bringToFront()
    }

    private fun applyNow(root: View) {
        applyClearanceRecursive(root, bottomClearance = dp(root, BOTTOM_CLEARANCE_DP), topSafe = dp(root, 18))
    }

    private fun applyClearanceRecursive(view: View, bottomClearance: Int, topSafe: Int) {
        // Returning here also skips every descendant of the bar, so nothing inside it is padded.
        if (entryName(view) == "v2_bottom_nav") return
        // Matching is a case-insensitive substring test on the class name. Subclasses with other
        // names match only through `is ScrollView`.
        // Horizontal scroll views are never treated as scroll-like.
        val scrollLike = view !is HorizontalScrollView &&
            !view.javaClass.name.contains("HorizontalScrollView", true) && (view is ScrollView ||
            view.javaClass.name.contains("NestedScrollView", true) ||
            view.javaClass.name.contains("RecyclerView", true) ||
            view.javaClass.name.contains("ScrollView", true))

        // Views whose id is v2_root or starts with v2_fragment are padded even when they do not
        // scroll.
        if (scrollLike || entryName(view) == "v2_root" || entryName(view).startsWith("v2_fragment")) {
            // Padding is only raised: a view already at or above the clearance keeps its bottom
            // value, and only a scroll-like one then gets its top lifted. At density 2.0, bottom
            // 40 and top 10 become bottom 584 and top 36.
            if (view.paddingBottom < bottomClearance) {
                view.setPadding(
                    view.paddingLeft,
                    maxOf(view.paddingTop, topSafe),
                    view.paddingRight,
                    bottomClearance
                )
            } else if (view.paddingTop < topSafe && scrollLike) {
                view.setPadding(view.paddingLeft, topSafe, view.paddingRight, view.paddingBottom)
            }
            if (view is ViewGroup) {
                // With clipping off, scrolled content draws into the padded area instead of being
                // cut at the padding edge.
                view.clipToPadding = false
                view.clipChildren = false
            }
        }

        if (view is ViewGroup) {
            // Recursion continues below matched views, so nested scrollers inside an already
            // padded root are padded as well.
            for (i in 0 until view.childCount) applyClearanceRecursive(view.getChildAt(i), bottomClearance, topSafe)
        }
    }

    private fun entryName(view: View): String {
        // Views without an id, or whose id has no resource entry so that getResourceEntryName
        // throws, get an empty name and match none of the id checks.
        if (view.id == View.NO_ID) return ""
        return runCatching { view.resources.getResourceEntryName(view.id) }.getOrDefault("")
    }

    /**
     * Rounds to the nearest pixel: 7 dp at density 2.625 is 18.375 + 0.5, truncated to 18.
     */
    private fun dp(view: View, value: Int): Int = (value * view.resources.displayMetrics.density + 0.5f).toInt()
}
