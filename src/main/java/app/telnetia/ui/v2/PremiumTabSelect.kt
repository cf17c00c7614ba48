/*
 * Turns a tab callback that takes an index and a key into a render of the premium tab at that
 * index.
 */
package app.telnetia.ui.v2

import android.app.Activity
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

internal class PremiumTabSelect(
    private val tabStrip: Ref.ObjectRef<LinearLayout>,
    private val tabHost: LinearLayout,
    private val c: Activity,
) : Function2<Int, String, Unit> {
    override fun invoke(i: Int, key: String) {
        // No snapshot is passed here, unlike the other tab adapters.
        TelnetiaImageSpecUi.renderPremiumShowTab(tabStrip, tabHost, c, i)
    }
}
