/*
 * Chooses what tapping a record card does, based on the record's summary status. A generated
 * summary opens the detail screen. A missing, low-confidence or failed summary opens the
 * single-summary confirm dialog. A transcript that is not ready goes to openTranscriptOrQueue.
 * Insufficient credits open the paywall.
 */
package app.telnetia.ui.v2

import android.app.Activity
import android.content.Intent

internal class RecordCardAction(
    private val rec: TelnetiaAiSummaryDashboard.RecordUi,
    private val activity: Activity
) : () -> Unit {
    override fun invoke() {
        // Any status not named below falls to the else branch, and the tap does nothing.
        when (rec.summaryStatus) {
            TelnetiaAiSummaryDashboard.SummaryStatus.GENERATED -> activity.startActivity(TelnetiaAiSummaryDashboard.detailIntent(activity, rec))
            TelnetiaAiSummaryDashboard.SummaryStatus.NOT_GENERATED,
            TelnetiaAiSummaryDashboard.SummaryStatus.LOW_CONFIDENCE,
            TelnetiaAiSummaryDashboard.SummaryStatus.FAILED_RETRY -> TelnetiaAiSummaryDashboard.showSingleConfirm(activity, rec)
            TelnetiaAiSummaryDashboard.SummaryStatus.TRANSCRIPT_NOT_READY -> TelnetiaAiSummaryDashboard.openTranscriptOrQueue(activity, rec)
            TelnetiaAiSummaryDashboard.SummaryStatus.INSUFFICIENT_CREDITS -> activity.startActivity(Intent(activity, PaywallV2Activity::class.java))
            else -> Unit
        }
    }
}
