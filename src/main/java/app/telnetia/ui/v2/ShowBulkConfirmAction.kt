/*
 * Deferred call that opens the bulk confirm dialog with the eligible records and cost captured at
 * construction.
 */
package app.telnetia.ui.v2

import android.app.Activity

internal class ShowBulkConfirmAction(
    private val activity: Activity,
    private val eligible: List<TelnetiaAiSummaryDashboard.RecordUi>,
    private val cost: Int
) : () -> Unit {
    override fun invoke() {
        TelnetiaAiSummaryDashboard.showBulkConfirm(activity, eligible, cost)
    }
}
