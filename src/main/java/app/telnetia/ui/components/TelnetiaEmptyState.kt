/*
 * Shows a title and body message on the card background. The init block inflates a layout found by
 * name, applies the background when present and keeps the two text views, which setData then
 * fills.
 */
package app.telnetia.ui.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView

class TelnetiaEmptyState @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0,
) : FrameLayout(context, attrs, defStyle) {

    private val titleView: TextView
    private val bodyView: TextView

    init {
        val layout = resources.getIdentifier("telnetia_view_empty_state", "layout", context.packageName)
        LayoutInflater.from(context).inflate(layout, this, true)
        val bg = resources.getIdentifier("telnetia_bg_card", "drawable", context.packageName)
        if (bg != 0) setBackgroundResource(bg)
        // Ids are resolved by name, so the inflated layout must contain views with these names for
        // the lookups to find them.
        titleView = findViewById(resources.getIdentifier("telnetia_empty_title", "id", context.packageName))
        bodyView = findViewById(resources.getIdentifier("telnetia_empty_body", "id", context.packageName))
    }

    fun setData(title: String, body: String) {
        titleView.text = title
        bodyView.text = body
    }
}
