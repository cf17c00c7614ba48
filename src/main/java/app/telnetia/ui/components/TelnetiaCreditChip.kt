/*
 * Shows a credit count in a chip. The layout, background and value text view are found by resource
 * name during construction, and setCredits writes a formatted count into that text view.
 */
package app.telnetia.ui.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView

/** Kredi rozeti. */
class TelnetiaCreditChip @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0,
) : FrameLayout(context, attrs, defStyle) {

    private val valueText: TextView

    init {
        val layout = resources.getIdentifier("telnetia_view_credit_chip", "layout", context.packageName)
        LayoutInflater.from(context).inflate(layout, this, true)
        val bg = resources.getIdentifier("telnetia_bg_chip", "drawable", context.packageName)
        if (bg != 0) setBackgroundResource(bg)
        valueText = findViewById(resources.getIdentifier("telnetia_credit_chip_value", "id", context.packageName))
    }

    fun setCredits(credits: Int) {
        valueText.text = formatCredits(credits)
    }

    /** Eşikler: <1000 dümdüz, <1M virgüllü, üstü "X.XM". */
    private fun formatCredits(c: Int): String = when {
        // Negative counts also fall into this branch and are printed as-is.
        c < 1_000 -> "$c credits"
        // %,d uses the default locale's grouping separator, e.g. 12345 becomes "12,345 credits" in
        // an English locale. From one million up, the value is divided by 1,000,000 and shown to
        // one decimal, so 2,340,000 becomes "2.3M credits".
        c < 1_000_000 -> String.format("%,d credits", c)
        else -> String.format("%.1fM credits", c / 1_000_000.0)
    }
}
