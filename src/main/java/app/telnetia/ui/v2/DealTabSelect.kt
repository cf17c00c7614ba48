/*
 * Turns a tab callback that takes an index and a key into a render of the deal tab at that index.
 */
package app.telnetia.ui.v2

import android.app.Activity
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

internal class DealTabSelect(
    private val tabStrip: Ref.ObjectRef<LinearLayout>,
    private val tabHost: LinearLayout,
    private val c: Activity,
    private val s: TelnetiaImageSpecUi.Snapshot,
    private val score: Int,
) : Function2<Int, String, Unit> {
    override fun invoke(i: Int, key: String) {
        // The score is fixed at construction, so every tab switch renders with the same value.
        TelnetiaImageSpecUi.renderDealShowTab(tabStrip, tabHost, c, s, score, i)
    }
}
