/*
 * Counts inbox items and processing jobs for display, without changing either source. Item counts
 * come from the in-memory repository, and job counts come from the ledger only when a context is
 * given. Snapshot combines the two sources and formats the inbox header text.
 */
package app.telnetia.ui.v2

import android.content.Context
import kotlin.math.max

/**
 * Local display-only counters for inbox and jobs.
 */
object V2LibraryStats {
    data class Snapshot(
        val found: Int,
        val readyToReview: Int,
        val selected: Int,
        val queuedOrProcessing: Int,
        val completed: Int,
        val failed: Int,
        val summariesReady: Int,
        val lowConfidence: Int,
        val jobsActive: Int,
        val jobsCompleted: Int,
        val jobsFailed: Int
    ) {
        /**
         * Takes the larger of the two counts instead of adding them, so completed 5 and
         * jobsCompleted 7 gives 7. Failures, by contrast, are summed: 2 + 1 gives 3.
         */
        val processed: Int get() = max(completed, jobsCompleted)
        val active: Int get() = max(queuedOrProcessing, jobsActive)
        val needsAttention: Int get() = failed + jobsFailed
        val inboxHeaderLine1: String get() = "Found $found · Ready $readyToReview · Processed $processed · Active $active"
        /**
         * Blank parts are dropped and the fixed phrase always leads, so showing "" and scanLine
         * "Done" yields "No credits until you select files · Done".
         */
        fun inboxHeaderLine2(showing: String, scanLine: String): String = listOf(
            "No credits until you select files",
            showing,
            scanLine
        ).filter { it.isNotBlank() }.joinToString(" · ")
    }

    fun snapshot(ctx: Context? = null): Snapshot {
        val items = V2AudioRepository.audioItems
        // A null ctx or a failing read both produce an empty list, which makes every job count
        // zero.
        val jobs = runCatching { ctx?.let { ProcessingJobLedgerV2.read(it) }.orEmpty() }.getOrDefault(emptyList())
        // An item counts as completed if it has a done status, a positive transcript id
        // (transcriptId first, then serverTranscriptId) or transcript text, so a FAILED item with
        // text counts in both completed and failed.
        return Snapshot(
            found = items.size,
            readyToReview = items.count { it.status == V2AudioStatus.NEW || it.status == V2AudioStatus.NOT_PROCESSED },
            selected = V2AudioRepository.selectedIds.size,
            queuedOrProcessing = items.count { it.status == V2AudioStatus.QUEUED || it.status == V2AudioStatus.IN_PROGRESS },
            completed = items.count { it.status == V2AudioStatus.COMPLETED || it.status == V2AudioStatus.LOW_CONFIDENCE_DONE || (it.transcriptId ?: it.serverTranscriptId ?: 0L) > 0L || it.transcriptText.isNotBlank() },
            failed = items.count { it.status == V2AudioStatus.FAILED || it.status == V2AudioStatus.REFUNDED },
            summariesReady = items.count { it.hasAnySummaryData() },
            lowConfidence = items.count { it.status == V2AudioStatus.LOW_CONFIDENCE_DONE },
            jobsActive = jobs.count { it.status in ProcessingJobLedgerV2.activeStatuses() },
            jobsCompleted = jobs.count { it.status == "COMPLETED" },
            jobsFailed = jobs.count { it.status == "FAILED_RETRYABLE" || it.status == "FAILED_FINAL" }
        )
    }

    /**
     * Returns true if any one of the eight summary text fields is non-blank.
     */
    private fun V2AudioItem.hasAnySummaryData(): Boolean = summaryText.isNotBlank() ||
        keyPointsText.isNotBlank() ||
        decisionsText.isNotBlank() ||
        nextStepsText.isNotBlank() ||
        followupText.isNotBlank() ||
        coachText.isNotBlank() ||
        dealText.isNotBlank() ||
        speakerText.isNotBlank()
}
