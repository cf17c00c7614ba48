/*
 * Builds the styled views for feature screens in code: a full-screen scroll container, a padded
 * vertical column, a header with a back action, text labels, cards, metric tiles, buttons and
 * chips. Each builder takes colors and backgrounds from app resources and turns its dp sizes into
 * pixels through dp. A screen is meant to be a ScrollView holding a column, with headers, labels,
 * cards and buttons added to that column. Most children carry LinearLayout.LayoutParams, so their
 * top margins apply inside a LinearLayout parent.
 */
package app.telnetia.ui.v2

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.telnetia.R

object V2FeatureUi {
    /**
     * Converts dp to pixels with the display density and truncates toward zero, so 18dp at density
     * 2.625 gives 47.25 and becomes 47px.
     */
    fun dp(context: Context, value: Int): Int = (value * context.resources.displayMetrics.density).toInt()

    fun screen(context: Context): ScrollView = ScrollView(context).apply {
        // Reuse the v2_root id when the app defines it, otherwise generate one.
        id = context.resources.getIdentifier("v2_root", "id", context.packageName).takeIf { it != 0 } ?: View.generateViewId()
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setBackgroundResource(R.drawable.v2_screen_bg)
        // Stretches the single child to at least the viewport height, so the screen background and
        // short content fill the whole screen.
        isFillViewport = true
        V725LayoutGuard.protectScroll(this)
    }

    /**
     * The top padding defaults to 38dp to leave room above the header; the sides are 18dp and the
     * bottom is 22dp.
     */
    fun column(context: Context, topPadDp: Int = 38): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setPadding(dp(context, 18), dp(context, topPadDp), dp(context, 18), dp(context, 22))
    }

    /**
     * Places the back label and the title in one vertically centred row. Only a tap on the back
     * label calls onBack.
     */
    fun headerRow(context: Context, title: String, onBack: () -> Unit): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        addView(TextView(context).apply {
            text = "‹  Back"
            setTextColor(ContextCompat.getColor(context, R.color.v2_text_secondary))
            textSize = 15f
            setOnClickListener { onBack() }
            // The 12dp end padding separates the back label from the title.
            setPadding(0, 0, dp(context, 12), dp(context, 4))
        })
        addView(TextView(context).apply {
            text = title
            setTextColor(ContextCompat.getColor(context, R.color.v2_text_primary))
            textSize = 28f
            // Passing the view's current typeface keeps its font family and makes it bold.
            setTypeface(typeface, Typeface.BOLD)
        })
    }

    fun subtitle(context: Context, text: String, topDp: Int = 6): TextView = TextView(context).apply {
        this.text = text
        setTextColor(ContextCompat.getColor(context, R.color.v2_text_secondary))
        textSize = 15f
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(context, topDp) }
    }

    /**
     * Shows the text in upper case in small, bold, letter-spaced type, with a 22dp gap above by
     * default to set it apart from the content before it.
     */
    fun sectionLabel(context: Context, text: String, topDp: Int = 22): TextView = TextView(context).apply {
        this.text = text.uppercase()
        setTextColor(ContextCompat.getColor(context, R.color.v2_text_secondary))
        textSize = 12f
        letterSpacing = 0.12f
        setTypeface(typeface, Typeface.BOLD)
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(context, topDp) }
    }

    /**
     * Gives each card a freshly generated id, distinct from other generated ids, so it can be told
     * apart from sibling cards.
     */
    fun card(context: Context, topDp: Int = 12): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundResource(R.drawable.v2_card_bg)
        setPadding(dp(context, 18), dp(context, 16), dp(context, 18), dp(context, 16))
        id = View.generateViewId()
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(context, topDp) }
    }

    /**
     * Sets no layout params, so the parent's default params apply when the title is added.
     */
    fun cardTitle(context: Context, text: String): TextView = TextView(context).apply {
        this.text = text
        setTextColor(ContextCompat.getColor(context, R.color.v2_text_primary))
        textSize = 19f
        setTypeface(typeface, Typeface.BOLD)
    }

    fun cardBody(context: Context, text: String, topDp: Int = 6): TextView = TextView(context).apply {
        this.text = text
        setTextColor(ContextCompat.getColor(context, R.color.v2_text_secondary))
        textSize = 15f
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(context, topDp) }
    }

    /**
     * A tile with a small upper-case label above a large bold value, 4dp apart. It sets no layout
     * params, so the caller decides its size and margins.
     */
    fun bigMetric(context: Context, label: String, value: String): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundResource(R.drawable.v2_card_bg)
        setPadding(dp(context, 16), dp(context, 14), dp(context, 16), dp(context, 14))
        addView(TextView(context).apply {
            text = label.uppercase()
            setTextColor(ContextCompat.getColor(context, R.color.v2_text_secondary))
            textSize = 11f
            letterSpacing = 0.1f
        })
        addView(TextView(context).apply {
            text = value
            setTextColor(ContextCompat.getColor(context, R.color.v2_text_primary))
            textSize = 24f
            setTypeface(typeface, Typeface.BOLD)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(context, 4) }
        })
    }

    /**
     * The default onClick does nothing, so the button stays clickable but has no effect unless a
     * handler is passed.
     */
    fun primaryButton(context: Context, label: String, onClick: () -> Unit = {}): TextView = TextView(context).apply {
        text = label
        setTextColor(ContextCompat.getColor(context, R.color.v2_text_primary))
        textSize = 17f
        setTypeface(typeface, Typeface.BOLD)
        gravity = Gravity.CENTER
        setBackgroundResource(R.drawable.v2_card_blue_outline)
        setPadding(dp(context, 16), dp(context, 14), dp(context, 16), dp(context, 14))
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(context, 14) }
        setOnClickListener { onClick() }
    }

    /**
     * The selected flag switches the text color, the weight and the background. A tap only calls
     * onClick, so the caller must restyle or rebuild the chip to show a new selection.
     */
    fun chip(context: Context, text: String, selected: Boolean, onClick: () -> Unit = {}): TextView = TextView(context).apply {
        this.text = text
        setTextColor(ContextCompat.getColor(context, if (selected) R.color.v2_text_primary else R.color.v2_text_secondary))
        textSize = 13f
        setTypeface(typeface, if (selected) Typeface.BOLD else Typeface.NORMAL)
        setBackgroundResource(if (selected) R.drawable.v2_chip_purple else R.drawable.v2_chip_gray)
        setPadding(dp(context, 12), dp(context, 7), dp(context, 12), dp(context, 7))
        // Chips get 8dp above and 8dp at the right but none at the left, so chips in a row are
        // spaced without indenting the first one.
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, dp(context, 8), dp(context, 8), 0) }
        setOnClickListener { onClick() }
    }
}
