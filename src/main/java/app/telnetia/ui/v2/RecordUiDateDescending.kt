/*
 * Orders records newest first: the arguments to compareValues are swapped, so a larger dateMs
 * sorts earlier.
 */
package app.telnetia.ui.v2

import java.util.Comparator

internal class RecordUiDateDescending : Comparator<TelnetiaAiSummaryDashboard.RecordUi> {
    override fun compare(left: TelnetiaAiSummaryDashboard.RecordUi, right: TelnetiaAiSummaryDashboard.RecordUi): Int = compareValues(right.dateMs, left.dateMs)
}
