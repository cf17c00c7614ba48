package app.telnetia.growth

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Builds the plain programmatic screens of the growth and conversion flows (demo calls, folder
 * guide, payment trust, use case, assistant): a scrolling column with a title, a sub text and
 * cards that each carry one call-to-action button. The colours follow the journey cards of
 * [TelnetiaV38AdaptiveJourney], so a card and the screen it opens look alike.
 */
object RevenueGrowthUi {

    private const val SCREEN_BG = 0xFF0B1224.toInt()
    private const val CARD_BG = 0xFF111827.toInt()
    private const val CARD_STROKE = 0x334A90E2
    private const val BUTTON_TINT = 0xFF0EA5E9.toInt()

    /**
     * Sets a fresh scrolling column as the activity's content and returns the column. Calling it
     * again replaces the whole screen, which is how DemoCallsActivity swaps its list for a summary.
     */
    @JvmStatic
    fun root(activity: Activity): LinearLayout {
        val column = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(activity, 18), dp(activity, 18), dp(activity, 18), dp(activity, 28))
        }
        val scroll = ScrollView(activity).apply {
            isFillViewport = true
            setBackgroundColor(SCREEN_BG)
            addView(column, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        activity.setContentView(scroll)
        return column
    }

    @JvmStatic
    fun title(context: Context, root: LinearLayout, text: String): TextView = TextView(context).apply {
        this.text = text
        textSize = 24f
        typeface = Typeface.DEFAULT_BOLD
        setTextColor(Color.WHITE)
        setPadding(0, dp(context, 6), 0, dp(context, 6))
    }.also { root.addView(it) }

    @JvmStatic
    fun sub(context: Context, root: LinearLayout, text: String): TextView = TextView(context).apply {
        this.text = text
        textSize = 15f
        setTextColor(0xFFD1D5DB.toInt())
        setLineSpacing(0f, 1.15f)
        setPadding(0, 0, 0, dp(context, 12))
    }.also { root.addView(it) }

    /**
     * Adds a card with a bold title, a body line and one button labelled [cta]. Only the button
     * runs [onClick], so tapping the card's text does nothing by accident.
     */
    @JvmStatic
    fun card(context: Context, root: LinearLayout, title: String, body: String, cta: String, onClick: () -> Unit): LinearLayout {
        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(context, 14), dp(context, 12), dp(context, 14), dp(context, 12))
            background = GradientDrawable().apply {
                setColor(CARD_BG)
                cornerRadius = dp(context, 18).toFloat()
                setStroke(1, CARD_STROKE)
            }
        }
        card.addView(TextView(context).apply {
            text = title
            textSize = 17f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(Color.WHITE)
        })
        card.addView(TextView(context).apply {
            text = body
            textSize = 14f
            setTextColor(0xFFE5E7EB.toInt())
            setPadding(0, dp(context, 4), 0, dp(context, 8))
        })
        card.addView(Button(context).apply {
            text = cta
            isAllCaps = false
            minHeight = dp(context, 48)
            setTextColor(Color.WHITE)
            backgroundTintList = ColorStateList.valueOf(BUTTON_TINT)
            setOnClickListener { onClick() }
        })
        root.addView(card, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            setMargins(0, dp(context, 6), 0, dp(context, 6))
        })
        return card
    }

    private fun dp(context: Context, v: Int): Int = (v * context.resources.displayMetrics.density).toInt()
}
