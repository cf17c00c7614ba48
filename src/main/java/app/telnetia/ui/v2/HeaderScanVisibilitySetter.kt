/*
 * Applied to each view in turn, this hides or shows any TextView whose trimmed text is exactly
 * "Scan".
 */
package app.telnetia.ui.v2

import android.view.View
import android.widget.TextView

private class HeaderScanVisibilitySetter(
    private val targetVisibility: Int,
    private val visible: Boolean,
) : Function1<View, Unit> {
    override fun invoke(view: View) {
        (view as? TextView)?.let { textView ->
            val text = textView.text?.toString()?.trim().orEmpty()
            if (text == "Scan") {
                textView.visibility = targetVisibility
                // The enabled state follows visible, whatever targetVisibility holds.
                textView.isEnabled = visible
            }
        }
    }
}
