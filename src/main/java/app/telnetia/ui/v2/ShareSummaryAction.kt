/*
 * Sends text to the dashboard share helper under a fixed title: the exported summary when
 * generated is true, otherwise the raw transcript.
 */
package app.telnetia.ui.v2

import android.content.Context

internal class ShareSummaryAction(
    private val context: Context,
    private val generated: Boolean,
    private val rec: TelnetiaAiSummaryDashboard.RecordUi
) : () -> Unit {
    override fun invoke() {
        TelnetiaAiSummaryDashboard.share(context, "Telnetia AI Summary", if (generated) TelnetiaAiSummaryDashboard.exportText(rec) else rec.transcript)
    }
}
