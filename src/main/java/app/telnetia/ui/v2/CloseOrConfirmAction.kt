/*
 * Click action for a record: a generated record opens the single-summary confirm dialog, otherwise
 * the screen closes. If the context is not an Activity, the else branch does nothing.
 */
package app.telnetia.ui.v2

import android.app.Activity
import android.content.Context

internal class CloseOrConfirmAction(
    private val generated: Boolean,
    private val context: Context,
    private val rec: TelnetiaAiSummaryDashboard.RecordUi
) : () -> Unit {
    override fun invoke() {
        if (generated) TelnetiaAiSummaryDashboard.showSingleConfirm(context, rec) else (context as? Activity)?.finish()
    }
}
