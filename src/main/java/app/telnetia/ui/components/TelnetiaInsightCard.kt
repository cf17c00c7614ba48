/*
 * Displays a label, a value and an optional sub-line on the card background, using views found by
 * name in a layout inflated during construction. setData writes the texts and hides the sub-line
 * when there is nothing to show.
 */
package app.telnetia.ui.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView

/** İçgörü kartı: etiket, değer ve isteğe bağlı alt metin. */
class TelnetiaInsightCard @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0,
) : FrameLayout(context, attrs, defStyle) {

    private val labelView: TextView
    private val valueView: TextView
    private val subView: TextView

    init {
        val layout = resources.getIdentifier("telnetia_view_insight_card", "layout", context.packageName)
        LayoutInflater.from(context).inflate(layout, this, true)
        val bg = resources.getIdentifier("telnetia_bg_card", "drawable", context.packageName)
        if (bg != 0) setBackgroundResource(bg)
        labelView = findViewById(resources.getIdentifier("telnetia_insight_label", "id", context.packageName))
        valueView = findViewById(resources.getIdentifier("telnetia_insight_value", "id", context.packageName))
        subView = findViewById(resources.getIdentifier("telnetia_insight_sub", "id", context.packageName))
    }

    fun setData(label: String, value: String, sub: String? = null) {
        labelView.text = label
        valueView.text = value
        // Null, empty and whitespace-only text all hide the line with GONE, so the card shrinks
        // instead of leaving a blank row; the old text stays in the view but is not visible.
        if (sub.isNullOrBlank()) {
            subView.visibility = GONE
        } else {
            // Visibility is restored before the text is set, because an earlier call may have
            // hidden the line.
            subView.visibility = VISIBLE
            subView.text = sub
        }
    }
}
