/*
 * Picks an accent colour and a greeting word from the device's local hour (0–23). The two methods
 * use different bands, so hour 20 gives violet but "evening".
 */
package app.telnetia.ui.util

import android.graphics.Color

import java.util.Calendar

object TimeOfDayTheme {
    fun heroAccent(): Int {
        val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        return when (h) {
            in 5..7   -> Color.parseColor("#FB923C")   // orange sunrise
            in 8..11  -> Color.parseColor("#3B82F6")   // morning sales blue
            in 12..16 -> Color.parseColor("#06B6D4")   // afternoon teal
            in 17..19 -> Color.parseColor("#EAB308")   // gold evening
            in 20..22 -> Color.parseColor("#A855F7")   // violet night
            else      -> Color.parseColor("#1E293B")   // deep slate midnight
        }
    }

    fun greetingTime(): String {
        val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // Checks run top-down, so hours 0–11 all read "morning" and only 21–23 reach "night".
        return when {
            h < 12 -> "morning"
            h < 17 -> "afternoon"
            h < 21 -> "evening"
            else   -> "night"
        }
    }
}
