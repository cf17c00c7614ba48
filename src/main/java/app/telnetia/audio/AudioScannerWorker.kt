package app.telnetia.audio

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.telnetia.notifications.TelnetiaNotificationCenter
import app.telnetia.util.SilentCatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.TimeUnit

/**
 * Background audio-library refresh worker.
 *
 * Runs `V2AudioScanner.scan(context)` (existing) on a periodic
 * cadence (6 hours by default). This worker measures the DELTA in
 * [AudioScanLedger] since the scan started and surfaces the result
 * as a Telnetia notification through
 * `TelnetiaNotificationCenter.audioLibraryNotifyNewAudio`.
 *
 * 3-consecutive-failure guard is honoured via [AudioScanLedger] —
 * after 3 failures it surfaces a notification and stops retrying
 * until the failure streak is cleared.
 *
 * Permission revocation surfaces a separate notification once per
 * worker-pass — silent retry loops are avoided by gating on
 * `AudioAccessManager.hasAnyAccess(ctx)`.
 *
 * The work runs on the IO dispatcher and requires the battery not
 * to be low; no network is required.
 */
class AudioScannerWorker(
    context: Context,
    params : WorkerParameters,
) : CoroutineWorker(context, params) {

    /**
     * The pass runs on the IO dispatcher, and each early return decides whether WorkManager
     * retries, stops or waits for the next period.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val ctx = applicationContext

        // ── 1. Permission gate ──
        if (!AudioAccessManager.hasAnyAccess(ctx)) {
            Log.d(TAG, "doWork: no access — surfacing permission notification")
            // Notification errors are recorded but never change the result.
            runCatching { TelnetiaNotificationCenter.audioLibraryNotifyPermissionRevoked(ctx) }
                .onFailure { SilentCatch.record(it) }
            // Don't retry — wait for user to re-grant.
            return@withContext Result.success()
        }

        // ── 2. Guard against runaway failure loop ──
        if (AudioScanLedger.consecutiveFailures(ctx) >= 3) {
            Log.w(TAG, "doWork: 3 consecutive failures — refusing to retry until cleared")
            runCatching { TelnetiaNotificationCenter.audioLibraryNotifyScanFailedRepeatedly(ctx) }
                .onFailure { SilentCatch.record(it) }
            // The guard runs before any scan, so once the streak reaches 3 every pass fails at
            // once until the streak is cleared.
            return@withContext Result.failure()
        }

        try {
            // ── 3. Snapshot before scan ──
            val before = AudioScanLedger.read(ctx).size

            // ── 4. Call the EXISTING scanner ──
            // We invoke `V2AudioScanner.scan(context)` via reflection.
            // A failure surfaces as an exception that we catch + record.
            val scanned = invokeExistingScanner(ctx)
            if (!scanned) {
                // Scanner not present / no match — degrade gracefully.
                Log.w(TAG, "doWork: V2AudioScanner not callable — skipping")
                // Success here leaves the failure streak unchanged and sends no notification.
                return@withContext Result.success()
            }

            // ── 5. Measure delta ──
            val after = AudioScanLedger.read(ctx).size
            // Delta counts ledger entries added during the scan, e.g. 40 before and 43 after gives
            // 3; zero or negative sends nothing.
            val delta = after - before
            // Any completed scan resets the streak, even when it found nothing new.
            AudioScanLedger.clearFailureStreak(ctx)
            Log.i(TAG, "doWork OK: ledger $before → $after (delta=$delta)")

            if (delta > 0) {
                // ── 6. Surface the win ──
                runCatching { TelnetiaNotificationCenter.audioLibraryNotifyNewAudio(ctx, delta) }
                    .onFailure { SilentCatch.record(it) }
            }
            Result.success()
        } catch (t: Throwable) {
            val cause = (t as? InvocationTargetException)?.targetException ?: t
            val sig = "${cause.javaClass.name}:${cause.message.orEmpty()}"
            // The ledger decides when to give up; its answer, not a count here, picks failure over
            // retry.
            val giveUp = AudioScanLedger.recordFailure(ctx, sig)
            Log.e(TAG, "doWork failed (giveUp=$giveUp) sig=$sig", t)
            if (giveUp) {
                runCatching { TelnetiaNotificationCenter.audioLibraryNotifyScanFailedRepeatedly(ctx) }
                    .onFailure { SilentCatch.record(it) }
                Result.failure()
            } else {
                // Retry uses the request's backoff, exponential from 30 minutes for the periodic
                // request.
                Result.retry()
            }
        }
    }

    /**
     * Reflectively invoke `V2AudioScanner.scan(Context)`. Returns
     * true if the call happened (any return value is OK — we ignore
     * the result; truth is in the ledger).
     */
    private fun invokeExistingScanner(ctx: Context): Boolean {
        // Only a missing class or INSTANCE field counts as not callable; an exception thrown
        // inside scan arrives wrapped in InvocationTargetException and reaches the doWork catch as
        // a failure.
        return try {
            val cls = Class.forName("app.telnetia.ui.v2.V2AudioScanner")
            val instance = cls.getField("INSTANCE").get(null)
            // Takes the first public method named scan with one parameter, whatever that
            // parameter's type.
            val scanMethod = cls.methods.firstOrNull {
                it.name == "scan" && it.parameterTypes.size == 1
            } ?: return false
            scanMethod.invoke(instance, ctx)
            true
        } catch (_: ClassNotFoundException) {
            false
        } catch (_: NoSuchFieldException) {
            false
        }
    }

    companion object {
        const val UNIQUE_NAME = "TelnetiaSmartAudioLibraryRefresh"
        /**
         * A separate name keeps an immediate scan from replacing, or being replaced by, the
         * periodic one.
         */
        const val ONE_TIME_NAME = "${UNIQUE_NAME}_oneshot"
        private const val TAG = "TelnetiaScanWorker"

        /**
         * Enqueue the periodic refresh. Idempotent — uses ExistingPeriodicWorkPolicy.KEEP.
         */
        fun schedulePeriodic(
            context      : Context,
            intervalHours: Long = 6L,
        ) {
            // Without access nothing is scheduled; this must be called again after access is
            // granted.
            if (!AudioAccessManager.hasAnyAccess(context)) {
                Log.d(TAG, "schedulePeriodic skipped — no audio access")
                return
            }

            val constraints = Constraints.Builder()
                .setRequiresBatteryNotLow(true)
                .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                .build()

            val request = PeriodicWorkRequest.Builder(
                AudioScannerWorker::class.java, intervalHours, TimeUnit.HOURS
            )
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.MINUTES)
                .build()

            // KEEP leaves an existing schedule in place, so a new intervalHours applies only after
            // cancelAll.
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(
                    UNIQUE_NAME,
                    ExistingPeriodicWorkPolicy.KEEP,
                    request,
                )
            Log.d(TAG, "schedulePeriodic: every ${intervalHours}h")
        }

        /**
         * Run a one-shot scan immediately.
         */
        fun runOnce(context: Context) {
            if (!AudioAccessManager.hasAnyAccess(context)) {
                Log.d(TAG, "runOnce skipped — no audio access")
                return
            }
            val request = OneTimeWorkRequest.Builder(AudioScannerWorker::class.java).build()
            // KEEP drops this request while a one-shot with this name is pending or running.
            WorkManager.getInstance(context).enqueueUniqueWork(
                ONE_TIME_NAME,
                ExistingWorkPolicy.KEEP,
                request,
            )
            Log.d(TAG, "runOnce enqueued")
        }

        /** Cancel any queued refresh. */
        fun cancelAll(context: Context) {
            // Cancels only WorkManager work, not the JobScheduler audio watch job.
            WorkManager.getInstance(context).cancelUniqueWork(UNIQUE_NAME)
            WorkManager.getInstance(context).cancelUniqueWork(ONE_TIME_NAME)
            Log.d(TAG, "cancelAll")
        }
    }
}
