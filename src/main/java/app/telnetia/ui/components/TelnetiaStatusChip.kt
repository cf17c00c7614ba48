/*
 * Inflates a named layout into this FrameLayout and sets one shared chip background at
 * construction, keeping the inner TextView. Each setStatus call writes the label and recolours
 * only the text by variant; the background is never changed after init.
 */
package app.telnetia.ui.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat

/**
 * TelnetiaStatusChip — chip with a status label, text coloured by variant.
 */
class TelnetiaStatusChip @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    enum class Variant { NEUTRAL, OK, WARN, DANGER, INFO }

    private val text: TextView

    init {
        val layoutId = context.resources.getIdentifier(
            "telnetia_view_status_chip", "layout", context.packageName
        )
        LayoutInflater.from(context).inflate(layoutId, this, true)
        val bgRes = context.resources.getIdentifier(
            "telnetia_bg_chip", "drawable", context.packageName
        )
        if (bgRes != 0) setBackgroundResource(bgRes)
        val textId = context.resources.getIdentifier(
            "telnetia_status_chip_text", "id", context.packageName
        )
        text = findViewById(textId)
    }

    fun setStatus(label: String, variant: Variant = Variant.NEUTRAL) {
        text.text = label
        // Every variant maps to a colour resource name. INFO reuses the primary glow colour, and
        // NEUTRAL, the default, uses the muted text colour.
        val colorName = when (variant) {
            Variant.OK -> "telnetia_ok"
            Variant.WARN -> "telnetia_warn"
            Variant.DANGER -> "telnetia_danger"
            Variant.INFO -> "telnetia_primary_glow"
            Variant.NEUTRAL -> "telnetia_text_muted"
        }
        val colorId = resources.getIdentifier(colorName, "color", context.packageName)
        // When the named colour is missing, the text keeps its current colour, which may be the
        // colour from an earlier call with another variant.
        if (colorId != 0) text.setTextColor(ContextCompat.getColor(context, colorId))
    }
}
