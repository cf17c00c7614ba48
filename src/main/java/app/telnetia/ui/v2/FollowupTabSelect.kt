/*
 * Turns a tab callback that takes an index and a key into a render of the follow-up tab at that
 * index.
 */
package app.telnetia.ui.v2

import android.app.Activity
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

internal class FollowupTabSelect(
    private val tabStrip: Ref.ObjectRef<LinearLayout>,
    private val tabHost: LinearLayout,
    private val s: TelnetiaImageSpecUi.Snapshot,
    private val c: Activity,
) : Function2<Int, String, Unit> {
    override fun invoke(i: Int, key: String) {
        // The strip holder is passed as is, so the renderer reads its current element.
        TelnetiaImageSpecUi.renderFollowupShowTab(tabStrip, tabHost, s, c, i)
    }
}
