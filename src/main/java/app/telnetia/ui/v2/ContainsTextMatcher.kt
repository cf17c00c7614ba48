/*
 * Matches TextViews whose trimmed, lowercased text contains target and raises the shared flag;
 * target must already be lowercase to match.
 */
package app.telnetia.ui.v2

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

private class ContainsTextMatcher(
    private val target: String,
    private val found: Ref.BooleanRef,
) : Function1<View, Boolean> {
    override fun invoke(view: View): Boolean {
        val text = (view as? TextView)?.text?.toString()?.trim().orEmpty().lowercase()
        return (text.contains(target)).also { if (it) found.element = true }
    }
}
