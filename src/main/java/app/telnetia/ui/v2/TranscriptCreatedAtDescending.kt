/*
 * Sorts transcripts newest first by passing createdAt to compareValues in swapped order.
 */
package app.telnetia.ui.v2

import app.telnetia.data.Transcript
import java.util.Comparator

private class TranscriptCreatedAtDescending : Comparator<Transcript> {
    override fun compare(left: Transcript, right: Transcript): Int = compareValues(right.createdAt, left.createdAt)
}
