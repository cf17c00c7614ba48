/*
 * Matches a TextView whose trimmed text equals wanted exactly, with case kept, and stores that
 * view in the shared result reference.
 */
package app.telnetia.ui.v2

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

private class ExactTextMatcher(
    private val wanted: String,
    private val result: Ref.ObjectRef<TextView?>,
) : Function1<View, Boolean> {
    override fun invoke(view: View): Boolean {
        val text = (view as? TextView)?.text?.toString()?.trim().orEmpty()
        return if (text == wanted) {
            // Each later match overwrites the stored view.
            result.element = view as? TextView
            true
        } else {
            false
        }
    }
}
