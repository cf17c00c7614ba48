/*
 * Deferred call that opens the single-summary confirm dialog for the captured record.
 */
package app.telnetia.ui.v2

import android.app.Activity

internal class ShowSingleConfirmAction(
    private val activity: Activity,
    private val rec: TelnetiaAiSummaryDashboard.RecordUi
) : () -> Unit {
    override fun invoke() {
        TelnetiaAiSummaryDashboard.showSingleConfirm(activity, rec)
    }
}
