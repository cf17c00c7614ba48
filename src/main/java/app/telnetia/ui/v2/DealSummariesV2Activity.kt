/*
 * Supplies the deal insights layout through layoutRes, runs the same guarded system-bar and push
 * setup as the radar screen, and then passes rendering to TelnetiaImageSpecUi.renderDeal.
 */
package app.telnetia.ui.v2

import android.os.Bundle

import app.telnetia.R
import app.telnetia.push.TelnetiaPushRegistrar
import app.telnetia.ux.TelnetiaUxRuntimeFix

class DealSummariesV2Activity : BaseV2Activity() {
    override fun layoutRes(): Int = R.layout.v2_activity_deal_insights

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try { TelnetiaUxRuntimeFix.applySafeSystemBars(this) } catch (_: Throwable) {}
        try { TelnetiaPushRegistrar.registerNow(this) } catch (_: Throwable) {}
        TelnetiaImageSpecUi.renderDeal(this)
    }
}
