/*
 * Shows an error title, body and optional retry button on the card background, using views found
 * by name in a layout inflated at construction. setError fills in the texts and shows the retry
 * button only when a callback is given.
 */
package app.telnetia.ui.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

class TelnetiaErrorState @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0,
) : FrameLayout(context, attrs, defStyle) {

    private val titleView: TextView
    private val bodyView: TextView
    private val retryView: Button

    init {
        val layout = resources.getIdentifier("telnetia_view_error_state", "layout", context.packageName)
        LayoutInflater.from(context).inflate(layout, this, true)
        val bg = resources.getIdentifier("telnetia_bg_card", "drawable", context.packageName)
        if (bg != 0) setBackgroundResource(bg)
        titleView = findViewById(resources.getIdentifier("telnetia_error_title", "id", context.packageName))
        bodyView = findViewById(resources.getIdentifier("telnetia_error_body", "id", context.packageName))
        retryView = findViewById(resources.getIdentifier("telnetia_error_retry", "id", context.packageName))
    }

    fun setError(title: String, body: String, onRetry: (() -> Unit)? = null) {
        titleView.text = title
        bodyView.text = body
        if (onRetry == null) {
            // GONE also removes the button's space from the layout. Any earlier click listener
            // stays attached, but a hidden button receives no taps.
            retryView.visibility = GONE
        } else {
            retryView.visibility = VISIBLE
            // Each call replaces the previous listener, so only the latest callback runs on a tap.
            retryView.setOnClickListener { onRetry() }
        }
    }
}
