/*
 * Holds named accent colours and maps a tab index to one of them. Index 3 gives NEURO_PURPLE and 2
 * gives SCAN_CYAN. Every other index, including 0, 1 and negatives, gives PULSE_BLUE.
 */
package app.telnetia.nav

import android.graphics.Color

object ScreenAccent {

    val PULSE_BLUE = Color.parseColor("#3B82F6")
    val NEURO_PURPLE = Color.parseColor("#A855F7")
    val GROWTH_GREEN = Color.parseColor("#22C55E")
    val ACTION_ORANGE = Color.parseColor("#F97316")
    val SCAN_CYAN = Color.parseColor("#06B6D4")
    val REVENUE_GOLD = Color.parseColor("#EAB308")
    val HUMAN_SIGNAL = Color.parseColor("#EC4899")
    val TRUST_SHIELD = Color.parseColor("#14B8A6")

    fun forTab(index: Int): Int = when (index) {
        3 -> NEURO_PURPLE
        2 -> SCAN_CYAN
        else -> PULSE_BLUE
    }
}
