package app.telnetia.ui.v2

import android.content.Context
import android.util.Log
import kotlin.jvm.JvmStatic

/**
 * Startup ledger repair.
 *
 * Once at startup, active jobs that show no sign of life are normalized so the
 * queue never reports active background work that is not happening. A job is
 * treated as alive only if its last heartbeat (or, without one, its last update)
 * is within [STALE_THRESHOLD_MS]. Other active jobs are demoted to
 * FAILED_RETRYABLE so the user can explicitly retry. Progress is preserved
 * (clamped to at most 95).
 */
object QueueStartupRepair {
    private const val TAG = "QueueStartupRepair"

    /**
     * How long an active job may go without a progress/heartbeat update before
     * it is considered abandoned (15 minutes).
     */
    private const val STALE_THRESHOLD_MS = 15L * 60L * 1000L

    /**
     * Run once at startup. A job is repaired when it is currently active but
     * shows no recent signal of life. Failures are logged and swallowed.
     */
    @JvmStatic
    fun runOnce(context: Context) {
        // Any failure is logged and swallowed so that startup continues.
        try {
            val app = context.applicationContext
            val jobs = ProcessingJobLedgerV2.read(app)
            if (jobs.isEmpty()) {
                Log.i(TAG, "ledger empty — nothing to repair")
                return
            }
            val now = System.currentTimeMillis()
            var repaired = 0
            for (job in jobs) {
                // Only active jobs are examined. Jobs in other statuses are never modified.
                if (job.status !in ProcessingJobLedgerV2.activeStatuses()) continue
                // Liveness signal: the heartbeat if there is one, else the last update.
                val lastAliveSignal = job.lastHeartbeatAt.takeIf { it > 0 } ?: job.updatedAt
                // A job with no positive timestamp at all counts as stale. A timestamp in the
                // future yields a negative gap, so that job stays active. Something updated 16
                // minutes ago is stale; something updated 14 minutes ago is not.
                val isStale = (now - lastAliveSignal) > STALE_THRESHOLD_MS || lastAliveSignal <= 0L
                if (!isStale) continue
                // Abandoned: demote to a visible recoverable state so a Retry
                // affordance appears instead of an eternally "working" job.
                job.status = "FAILED_RETRYABLE"
                job.message = "Processing interrupted — tap Retry to resume."
                job.errorMessage = "Worker stopped before completion (app restart)."
                // Preserve progress, capped below 100 so a retryable job is
                // never shown as finished.
                job.progress = job.progress.coerceIn(0, 95)
                // updatedAt is set to now, so the demotion itself records a fresh update time.
                job.updatedAt = now
                repaired++
            }
            // The ledger is written only when at least one job changed.
            if (repaired > 0) {
                ProcessingJobLedgerV2.save(app, jobs.toMutableList())
                Log.i(TAG, "repaired $repaired stale active job(s) → FAILED_RETRYABLE")
            } else {
                Log.i(TAG, "no stale jobs (jobs=${jobs.size})")
            }
        } catch (t: Throwable) {
            Log.e(TAG, "repair failed: ${t.message}", t)
        }
    }
}
