/*
 * Finds the bottom navigation bar inside an activity's content view and restyles it in a block
 * posted to the bar's message queue. apply picks the lowest-placed matching view with
 * findBottomNav. It then sets the bar's height, padding, elevation, icon size and label mode, and
 * restyles every text and image view beneath it. Scrolling and container views outside the bar get
 * extra bottom padding so their content can scroll clear of it. Last, an insets listener keeps
 * recomputing the bar's bottom padding, and several setters are wrapped in runCatching so one
 * failure does not stop the rest.
 */
package app.telnetia.ui.nav

import android.app.Activity
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

object TelnetiaBottomNavRuntimeFix {
    @JvmStatic
    fun apply(activity: Activity) {
        // Returns without changing anything when the content frame has no first child or no bar
        // matches.
        val decor = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        val root = decor.getChildAt(0) ?: return
        val nav = findBottomNav(root) ?: return
        val density = activity.resources.displayMetrics.density

        // The posted block runs later on the UI thread, after the caller of apply has returned.
        nav.post {
            // At density 2.0 this is 76 * 2 + 0.5 = 152.5, truncated to 152 px.
            val desiredHeight = dp(76, density)
            val desiredIcon = dp(26, density)

            runCatching {
                val params = nav.layoutParams
                if (params != null) {
                    params.height = desiredHeight
                    nav.layoutParams = params
                }

                nav.minimumHeight = desiredHeight
                // The insets listener later replaces the bottom value here once insets are
                // dispatched.
                nav.setPadding(dp(8, density), dp(4, density), dp(8, density), dp(6, density))
                nav.bringToFront()
                nav.elevation = dp(18, density).toFloat()
            }

            // Turning off clipping lets children draw into the padding and past the bar's bounds.
            if (nav is ViewGroup) {
                nav.clipToPadding = false
                nav.clipChildren = false
            }

            if (nav is BottomNavigationView) {
                runCatching { nav.itemIconSize = desiredIcon }
                runCatching { nav.labelVisibilityMode = BottomNavigationView.LABEL_VISIBILITY_LABELED }
                // No-op when the view has no setItemHorizontalTranslationEnabled method.
                runCatching { setHorizontalTranslationCompat(nav, false) }
            }

            polishNavChildren(nav, desiredIcon)
            padContentAboveNav(root, nav, dp(112, density))
            applySafeInsets(nav, density)
        }
    }

    private fun applySafeInsets(nav: View, density: Float) {
        nav.setOnApplyWindowInsetsListener { view, insets ->
            val bottomInset = insets.systemWindowInsetBottom
            // Clamps half the inset to 6–14 dp. At density 2 with an inset of 96 px, min(28, 48) =
            // 28 and max(12, 28) = 28. With no inset the result is 12.
            val safeBottom = max(dp(6, density), min(dp(14, density), bottomInset / 2))
            view.setPadding(dp(8, density), dp(4, density), dp(8, density), safeBottom)
            // Insets are passed on unchanged, not consumed.
            insets
        }
        // Requests a dispatch so the listener runs now, not only on the next inset change.
        runCatching { nav.requestApplyInsets() }
    }

    /**
     * Recurses over the bar's whole subtree, including the bar itself.
     */
    private fun polishNavChildren(view: View, iconSize: Int) {
        when (view) {
            is TextView -> {
                // A plain float here is taken in sp units.
                view.textSize = 11f
                view.includeFontPadding = false
                view.maxLines = 1
                view.gravity = Gravity.CENTER
                runCatching { view.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD) }
            }
            is ImageView -> {
                view.adjustViewBounds = true
                val params = view.layoutParams
                // Without layout params the view is not yet in a parent, so its size is left as
                // is.
                if (params != null) {
                    params.width = iconSize
                    params.height = iconSize
                    view.layoutParams = params
                }
            }
        }

        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                polishNavChildren(view.getChildAt(index), iconSize)
            }
        }
    }

    private fun padContentAboveNav(root: View, nav: View, extraBottom: Int) {
        padContentAboveNavWalk(nav, extraBottom, root)
    }

    private fun padContentAboveNavWalk(nav: View, extraBottom: Int, node: View) {
        // The nav is neither padded nor walked into; its ancestors are walked into but not padded.
        if (node === nav) return
        // Padding an ancestor of the bar would also shrink the space that holds the bar.
        val isAncestor = contains(node, nav)

        val className = node.javaClass.name.lowercase(Locale.US)
        val name = resourceName(node)
        // Matches by lowercased class name or resource entry name, so an id such as main_content
        // is padded.
        val shouldPad = className.contains("scrollview") ||
            className.contains("recyclerview") ||
            className.contains("viewpager") ||
            className.contains("fragmentcontainerview") ||
            name.contains("content") ||
            name.contains("container") ||
            name.contains("fragment") ||
            name.contains("list") ||
            name.contains("recycler")

        if (shouldPad && !isAncestor) {
            // Taking the max never shrinks a larger existing padding, and repeated calls stay at
            // 112 dp instead of adding up.
            val targetBottom = max(node.paddingBottom, extraBottom)
            node.setPadding(node.paddingLeft, node.paddingTop, node.paddingRight, targetBottom)
            if (node is ViewGroup) node.clipToPadding = false
        }

        if (node is ViewGroup) {
            for (index in 0 until node.childCount) {
                padContentAboveNavWalk(nav, extraBottom, node.getChildAt(index))
            }
        }
    }

    private fun findBottomNav(root: View): View? {
        val candidates = mutableListOf<View>()
        findBottomNavCollect(candidates, root)
        // Picks the largest y + height, and returns null when nothing matched.
        return candidates.maxByOrNull { it.y + it.height }
    }

    private fun findBottomNavCollect(out: MutableList<View>, node: View) {
        val className = node.javaClass.name.lowercase(Locale.US)
        val name = resourceName(node)
        // A container and a nested child can both match, so both are collected.
        if (className.contains("bottomnavigationview") ||
            name.contains("bottomnav") ||
            name.contains("bottom_nav") ||
            name.contains("bottomnavigation") ||
            name.contains("bottom_navigation") ||
            name.contains("bottombar") ||
            name.contains("bottom_bar")
        ) {
            out.add(node)
        }

        if (node is ViewGroup) {
            for (index in 0 until node.childCount) {
                findBottomNavCollect(out, node.getChildAt(index))
            }
        }
    }

    /**
     * A depth-first search of descendants only, so a view passed as both arguments gives false.
     */
    private fun contains(parent: View, child: View): Boolean {
        if (parent !is ViewGroup) return false
        for (index in 0 until parent.childCount) {
            val current = parent.getChildAt(index)
            if (current === child) return true
            if (contains(current, child)) return true
        }
        return false
    }

    private fun resourceName(view: View): String {
        // Gives an empty string for views without an id or when the entry-name lookup throws.
        return runCatching {
            if (view.id == View.NO_ID) "" else view.resources.getResourceEntryName(view.id).lowercase(Locale.US)
        }.getOrDefault("")
    }

    /**
     * Adding 0.5 before truncating rounds positive values. For example, 6 at density 2.75 gives
     * 16.5 + 0.5 = 17.
     */
    private fun dp(value: Int, density: Float): Int = (value * density + 0.5f).toInt()
}
