/*
 * Turns a tab callback that takes an index and a key into a render of the coach tab at that index.
 */
package app.telnetia.ui.v2

import android.app.Activity
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

internal class CoachTabSelect(
    private val tabStrip: Ref.ObjectRef<LinearLayout>,
    private val tabHost: LinearLayout,
    private val c: Activity,
    private val s: TelnetiaImageSpecUi.Snapshot,
) : Function2<Int, String, Unit> {
    override fun invoke(i: Int, key: String) {
        // The holder itself is passed, not its element, so the renderer sees whatever strip the
        // holder points to now.
        TelnetiaImageSpecUi.renderCoachShowTab(tabStrip, tabHost, c, s, i)
    }
}
