/*
 * Switches a bottom tab bar between fragments. Each tab's click listener calls select, which
 * restyles the old and new tab and puts a fresh fragment from fragmentFactory into the container.
 * current holds the selected index and is shared by the listener guard and select. Tab roots are
 * ViewGroups whose children are tagged "halo", "icon" and "label"; any of these that is missing is
 * skipped.
 */
package app.telnetia.nav

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.telnetia.ext.bouncePress
import app.telnetia.ext.hapticTap
import app.telnetia.views.TabHaloView

class BottomNavController(
    private val fragmentManager: FragmentManager,
    private val containerId: Int,
    private val tabs: List<View>,
    private val fragmentFactory: (index: Int) -> Fragment
) {
    /**
     * -1 means nothing is selected yet, so the first select has no previous tab to reset.
     */
    private var current = -1

    init {
        tabs.forEachIndexed { index, view ->
            view.setOnClickListener {
                // Re-tapping the active tab gives no haptic and builds no new fragment. Only the
                // click path has this guard, so calling select directly with the current index
                // still replaces the fragment.
                if (index == current) return@setOnClickListener
                view.hapticTap()
                view.bouncePress()
                select(index)
            }
        }
    }

    /**
     * index must be within tabs, or the list access throws before any state changes.
     */
    fun select(index: Int) {
        if (current >= 0) decorate(tabs[current], active = false, ScreenAccent.forTab(current))
        decorate(
            tabs[index],
            active = true,
            ScreenAccent.forTab(index)
        )
        current = index

        // Zero animation resources mean no transition. commit() schedules the transaction rather
        // than running it immediately.
        fragmentManager.beginTransaction()
            .setCustomAnimations(0, 0)
            .replace(containerId, fragmentFactory(index))
            .commit()
    }

    /**
     * The halo always takes the tab's accent. The icon and label use the accent only while the tab
     * is active; otherwise they use one fixed colour.
     */
    private fun decorate(tabRoot: View, active: Boolean, accent: Int) {
        // If the root is not a ViewGroup, all three lookups are null and the call does nothing.
        val halo = (tabRoot as? ViewGroup)?.findViewWithTag<TabHaloView>("halo")
        val icon = (tabRoot as? ViewGroup)?.findViewWithTag<ImageView>("icon")
        val label = (tabRoot as? ViewGroup)?.findViewWithTag<TextView>("label")

        halo?.applyAccent(accent)
        halo?.setActive(active)

        if (active) {
            icon?.setColorFilter(accent)
            label?.setTextColor(accent)
        } else {
            val micro = Color.parseColor("#64748B")
            icon?.setColorFilter(micro)
            label?.setTextColor(micro)
        }
    }
}
