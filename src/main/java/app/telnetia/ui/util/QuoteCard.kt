/*
 * Builds a vertical card view in code. It has a rounded, translucent white background with an
 * accent-coloured border, an accent title line, and a larger light quote line below the title,
 * both centred. The caller adds the returned layout to a parent.
 */
package app.telnetia.ui.util

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Quote card — small frosted card showing a single quote or tip.
 *
 * Usage:
 *   linearLayout.addView(QuoteCard.build(context, "Daily Tip", "Listen first..."))
 */
object QuoteCard {

    /**
     * accentHex goes through Color.parseColor for both the border and the title, so a malformed
     * string throws IllegalArgumentException before any view is returned.
     */
    fun build(
        context: Context,
        title: String,
        quote: String,
        accentHex: String = "#A855F7"
    ): LinearLayout {
        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // The padding, corner radius, stroke width and margins are raw pixels, not dp, so
            // their on-screen size varies with screen density.
            setPadding(48, 36, 48, 36)
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                // #1FFFFFFF is ARGB: white at alpha 0x1F, about 12% opacity.
                setColor(Color.parseColor("#1FFFFFFF"))  // frosted glass
                cornerRadius = 20f
                setStroke(1, Color.parseColor(accentHex))
            }
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(24, 16, 24, 16) }
        }

        container.addView(TextView(context).apply {
            text = title
            setTextColor(Color.parseColor(accentHex))
            // Assigning textSize as a property sets it in sp, so both text sizes follow the user's
            // font scale.
            textSize = 12f
            setTypeface(typeface, Typeface.BOLD)
            gravity = Gravity.CENTER
        })
        container.addView(TextView(context).apply {
            text = quote
            setTextColor(Color.parseColor("#F8FAFC"))
            textSize = 16f
            setPadding(0, 16, 0, 0)
            gravity = Gravity.CENTER
        })
        return container
    }
}
