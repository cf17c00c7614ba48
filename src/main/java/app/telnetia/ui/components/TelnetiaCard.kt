/*
 * Builds a plain card container: it looks up a layout and a background drawable by name at runtime
 * and applies each one only when found, so a missing resource leaves the FrameLayout empty or
 * unstyled.
 */
package app.telnetia.ui.components

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout

/** Kart gövdesi; layout ve arka plan kaynakları varsa uygulanır. */
class TelnetiaCard @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0,
) : FrameLayout(context, attrs, defStyle) {

    init {
        val layout = resources.getIdentifier("telnetia_view_card", "layout", context.packageName)
        if (layout != 0) LayoutInflater.from(context).inflate(layout, this, true)
        val bg = resources.getIdentifier("telnetia_bg_card", "drawable", context.packageName)
        if (bg != 0) setBackgroundResource(bg)
    }
}
