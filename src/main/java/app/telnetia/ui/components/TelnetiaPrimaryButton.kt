/*
 * Styles an AppCompatButton once, at construction. It looks up a background drawable and a text
 * colour by resource name and applies each only when it exists, then turns off all-caps and raises
 * each side's padding to at least a floor.
 */
package app.telnetia.ui.components

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import kotlin.ranges.coerceAtLeast

/**
 * TelnetiaPrimaryButton — primary button with the Telnetia background and text colour,
 * no all-caps and a minimum padding.
 */
class TelnetiaPrimaryButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.buttonStyle,
) : AppCompatButton(context, attrs, defStyleAttr) {

    init {
        // getIdentifier returns 0 when the app package has no resource of that name and type, so
        // the checks below keep the style's default rather than applying a missing resource.
        val bgRes = context.resources.getIdentifier(
            "telnetia_bg_button_primary", "drawable", context.packageName
        )
        if (bgRes != 0) setBackgroundResource(bgRes)
        val textRes = context.resources.getIdentifier(
            "telnetia_text_strong", "color", context.packageName
        )
        if (textRes != 0) setTextColor(ContextCompat.getColor(context, textRes))
        isAllCaps = false
        // Minimum padding in raw pixels.
        setPadding(
            paddingLeft.coerceAtLeast(32),
            paddingTop.coerceAtLeast(24),
            paddingRight.coerceAtLeast(32),
            paddingBottom.coerceAtLeast(24),
        )
    }
}
