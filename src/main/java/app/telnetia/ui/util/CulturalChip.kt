/*
 * Builds a small rounded label showing which region the coaching is set to. It reads the "region"
 * key from the "telnetia_cultural" preferences and looks it up in a fixed map of region keys to
 * flag labels. Each call returns a new, unattached TextView.
 */
package app.telnetia.ui.util

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.TextView

object CulturalChip {
    private val labels: Map<String, String> = mapOf(
        "india_metro"   to "🇮🇳 India (Metro)",
        "india_general" to "🇮🇳 India",
        "us"            to "🇺🇸 USA",
        "uk"            to "🇬🇧 UK",
        "uae"           to "🇦🇪 UAE",
        "sg"            to "🇸🇬 SG",
        "jp"            to "🇯🇵 JP",
        "br"            to "🇧🇷 BR"
    )

    fun build(context: Context): TextView {
        val prefs: SharedPreferences =
            context.getSharedPreferences("telnetia_cultural", Context.MODE_PRIVATE)
        // A missing key returns "india_metro"; the elvis operator also covers a stored null.
        val region = prefs.getString("region", "india_metro") ?: "india_metro"
        // Any region not in the map, for example "fr", shows "🌍 Default". A stored "uk" gives "🎯
        // Coached for: 🇬🇧 UK".
        val label = labels[region] ?: "🌍 Default"
        return TextView(context).apply {
            text = "🎯 Coached for: $label"
            setTextColor(Color.parseColor("#3B82F6"))
            textSize = 11f
            setPadding(20, 8, 20, 8)
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#1A3B82F6"))
                cornerRadius = 20f
                setStroke(1, Color.parseColor("#3B82F6"))
            }
            gravity = Gravity.CENTER
        }
    }
}
