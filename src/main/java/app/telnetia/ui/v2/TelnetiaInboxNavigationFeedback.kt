/*
 * Builds a snapshot of Inbox progress from the audio repository, the processing job ledger and the
 * scan refresh bus, then turns it into status text. Both cardSubtitle and tapMessage call state()
 * afresh, so each call restores the disk cache and re-reads the ledger. toastIfWaiting shows
 * tapMessage as a short toast, throttled through a stored timestamp.
 */
package app.telnetia.ui.v2

import android.content.Context
import android.widget.Toast
import app.telnetia.scan.TelnetiaScanRefreshBus

/** Lightweight state for navigating while Inbox is still loading / scanning / processing. */
object TelnetiaInboxNavigationFeedback {

    data class State(
        val totalRows: Int,
        val readyRows: Int,
        val processedRows: Int,
        val activeRows: Int,
        val activeJobs: Int,
        val scanRunning: Boolean,
        val elapsedSec: Long,
    ) {
        val hasRows: Boolean get() = totalRows > 0
    }

    private const val PREF = "telnetia_inbox_navigation_feedback"
    private const val KEY_LAST_TOAST_AT = "last_toast_at"
    private const val TOAST_THROTTLE_MS = 850L

    @JvmStatic
    fun state(context: Context): State {
        val app = context.applicationContext
        // The disk cache is restored into the repository before its items are read. Each source is
        // wrapped in runCatching, so any failure gives zero counts or false instead of throwing.
        runCatching { V2AudioInboxDiskCache.restoreIntoRepository(app) }
        val rows = runCatching { V2AudioRepository.audioItems.toList() }.getOrDefault(emptyList())
        val jobs = runCatching { ProcessingJobLedgerV2.read(app) }.getOrDefault(emptyList())
        val active = runCatching { ProcessingJobLedgerV2.activeStatuses() }.getOrDefault(emptySet())
        return State(
            totalRows = rows.size,
            readyRows = rows.count { it.status == V2AudioStatus.NEW || it.status == V2AudioStatus.NOT_PROCESSED },
            processedRows = rows.count { it.status == V2AudioStatus.COMPLETED || it.status == V2AudioStatus.LOW_CONFIDENCE_DONE },
            activeRows = rows.count { it.status == V2AudioStatus.QUEUED || it.status == V2AudioStatus.IN_PROGRESS },
            activeJobs = jobs.count { job -> active.contains(job.status) },
            scanRunning = runCatching { TelnetiaScanRefreshBus.isScanLikelyRunning(app) }.getOrDefault(false),
            elapsedSec = runCatching { TelnetiaScanRefreshBus.scanElapsedSeconds(app) }.getOrDefault(0L),
        )
    }

    @JvmStatic
    fun cardSubtitle(context: Context): String {
        val s = state(context)
        // The larger of the two counts is shown, not their sum. For example, 2 queued rows and 3
        // active jobs give "3 items processing".
        val activeWork = maxOf(s.activeRows, s.activeJobs)
        // Branch order decides the text. A running scan with no rows wins even when jobs are
        // active, and the row summary is reached only when no scan or work is active.
        return when {
            s.scanRunning && !s.hasRows -> "Scan is still running (${s.elapsedSec}s). Records will appear here automatically."
            s.activeJobs > 0 && !s.hasRows -> "Processing is still running. Inbox will update as soon as records are ready."
            s.scanRunning && s.hasRows -> "Showing ${s.totalRows} record${if (s.totalRows != 1) "s" else ""} found so far — still updating."
            activeWork > 0 -> "$activeWork item${if (activeWork != 1) "s" else ""} processing. Open queue for live progress."
            s.hasRows -> "${s.totalRows} record${if (s.totalRows != 1) "s" else ""} found · ${s.processedRows} processed · ${s.readyRows} ready."
            else -> "Tap Scan to find audio on your device."
        }
    }

    @JvmStatic
    fun tapMessage(context: Context): String? {
        val s = state(context)
        // Null means nothing is pending. toastIfWaiting turns that into false.
        return when {
            s.scanRunning && !s.hasRows ->
                "Scanning in background — Inbox updates automatically."
            s.activeJobs > 0 && !s.hasRows ->
                "Processing is still running. Inbox will update as soon as records are ready."
            s.scanRunning && s.hasRows ->
                "Inbox is updating. Showing ${s.totalRows} record${if (s.totalRows == 1) "" else "s"} found so far."
            else -> null
        }
    }

    @JvmStatic
    @JvmOverloads
    fun toastIfWaiting(context: Context, force: Boolean = false): Boolean {
        val message = tapMessage(context) ?: return false
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val last = prefs.getLong(KEY_LAST_TOAST_AT, 0L)
        // Inside the 850 ms window no toast is shown, but the method still returns true because
        // the Inbox is still waiting. For example, last = 1000 and now = 1500 gives 500 < 850, so
        // the toast is skipped. Passing force skips the check.
        if (!force && now - last < TOAST_THROTTLE_MS) return true
        // The timestamp is saved before the toast is shown, and apply writes it asynchronously.
        prefs.edit().putLong(KEY_LAST_TOAST_AT, now).apply()
        Toast.makeText(app, message, Toast.LENGTH_SHORT).show()
        return true
    }
}
