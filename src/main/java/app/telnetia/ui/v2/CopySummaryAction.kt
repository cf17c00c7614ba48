/*
 * Copies text to the clipboard through the dashboard's copy helper, then shows a short toast. A
 * generated record copies its exported summary; otherwise the raw transcript is copied.
 */
package app.telnetia.ui.v2

import android.content.Context
import android.widget.Toast

internal class CopySummaryAction(
    private val context: Context,
    private val generated: Boolean,
    private val rec: TelnetiaAiSummaryDashboard.RecordUi
) : () -> Unit {
    override fun invoke() {
        TelnetiaAiSummaryDashboard.copy(context, "Telnetia AI Summary", if (generated) TelnetiaAiSummaryDashboard.exportText(rec) else rec.transcript)
        Toast.makeText(context, "Copied", Toast.LENGTH_SHORT).show()
    }
}
