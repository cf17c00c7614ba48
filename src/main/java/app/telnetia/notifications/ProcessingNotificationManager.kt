/*
 * Turns processing-job updates into Android notifications and keeps at most one progress, one
 * result and one error notification for each job. Callers pass a JobNotification snapshot to
 * showOrUpdate, which checks the master switch and the posting permission, then routes by state to
 * a progress, completed or failed builder, or cancels everything for CANCELLED. Each builder
 * checks its own category preference. The notification IDs are computed from the job ID rather
 * than stored, so a later call for the same job replaces or cancels the earlier notification
 * without any shared state.
 */
package app.telnetia.notifications

import android.content.Context
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Manages notifications for transcription and AI summary processing jobs.
 */
object ProcessingNotificationManager {

    private const val TAG = "TelnetiaNotifProcessing"

    // Processing job states
    enum class State { PENDING, UPLOADING, TRANSCRIBING, ANALYZING, COMPLETED, FAILED, RETRYING, CANCELLED }

    /**
     * Snapshot of one job's status. Only the fields the chosen state reads matter: attempt and
     * maxAttempts for RETRYING, errorReason and creditsCharged for FAILED, transcriptId and callId
     * for COMPLETED.
     */
    data class JobNotification(
        val jobId: Long,
        val displayLabel: String,
        val state: State,
        val progressPercent: Int? = null,   // null → indeterminate
        val attempt: Int? = null,
        val maxAttempts: Int? = null,
        val errorReason: String? = null,
        val creditsCharged: Boolean? = null,
        val transcriptId: Long? = null,
        val callId: String? = null
    )

    // Stable IDs: per-job, per-channel namespace to avoid collisions
    private const val PROGRESS_BASE       = 100_000
    private const val RESULT_BASE         = 200_000
    private const val ERROR_BASE          = 300_000

    /**
     * Adds a hash-based offset in 0..89,999 to a base, so each kind of notification gets its own
     * ID range. For example, jobId 5 hashes to 5, which gives progress ID 100005, result ID 200005
     * and error ID 300005.
     */
    private fun idFor(jobId: Long, base: Int): Int = base + (Math.abs(jobId.hashCode()) % 90_000)

    /**
     * Both gates run before any state is handled, so while either one blocks, CANCELLED does not
     * dismiss anything either.
     */
    fun showOrUpdate(context: Context, job: JobNotification) {
        if (!TelnetiaNotificationPrefs.isMasterEnabled(context)) {
            Log.d(TAG, "master disabled, skipping job ${job.jobId} ${job.state}")
            return
        }
        if (!TelnetiaNotificationPermissionManager.canPostNotifications(context)) {
            Log.d(TAG, "no permission, skipping job ${job.jobId}")
            return
        }
        // The five in-flight states share one progress notification, which is updated in place
        // because it keeps the same ID.
        when (job.state) {
            State.PENDING,
            State.UPLOADING,
            State.TRANSCRIBING,
            State.ANALYZING,
            State.RETRYING -> showProgress(context, job)
            State.COMPLETED -> showCompleted(context, job)
            State.FAILED    -> showFailed(context, job)
            State.CANCELLED -> dismissAll(context, job.jobId)
        }
    }

    private fun showProgress(context: Context, job: JobNotification) {
        if (!TelnetiaNotificationPrefs.shouldShow(context, TelnetiaNotificationPrefs.Category.PROCESSING_PROGRESS)) return

        // For RETRYING, a null attempt shows as '?' and a null maxAttempts shows as 3, so attempt
        // 2 with no maximum reads "Attempt 2 of 3.".
        val (title, text) = when (job.state) {
            State.PENDING    -> "Queued" to "Waiting to start…"
            State.UPLOADING  -> "Uploading audio" to "Preparing file for transcription…"
            State.TRANSCRIBING -> "Transcribing audio" to "Telnetia is converting audio into text."
            State.ANALYZING  -> "Creating AI summary" to "Telnetia is analyzing the conversation."
            State.RETRYING   -> "Retrying processing" to
                "Attempt ${job.attempt ?: '?'} of ${job.maxAttempts ?: 3}."
            else             -> "Processing" to ""
        }

        val builder = NotificationCompat.Builder(context, TelnetiaNotificationChannels.PROCESSING)
            .setSmallIcon(appIconRes(context))
            .setContentTitle(title)
            .setContentText(text)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setContentIntent(NotificationActionRouter.viewQueue(context, job.jobId))

        // Determinate or indeterminate progress bar
        val pct = job.progressPercent
        // Only values from 0 to 100 give a determinate bar. For example, 40 fills 40 of 100, while
        // null or 150 gives an indeterminate bar.
        if (pct != null && pct in 0..100) {
            builder.setProgress(100, pct, false)
        } else {
            builder.setProgress(0, 0, true)
        }

        // Reusing the same ID replaces the previous progress notification, and setOnlyAlertOnce
        // keeps those updates silent.
        NotificationManagerCompat.from(context).notify(
            idFor(job.jobId, PROGRESS_BASE), builder.build()
        )
    }

    /**
     * Goes to the RESULTS channel and auto-cancels on tap. The content tap and the "View Summary"
     * button open the same target.
     */
    private fun showCompleted(context: Context, job: JobNotification) {
        if (!TelnetiaNotificationPrefs.shouldShow(context, TelnetiaNotificationPrefs.Category.PROCESSING_COMPLETED)) return

        val builder = NotificationCompat.Builder(context, TelnetiaNotificationChannels.RESULTS)
            .setSmallIcon(appIconRes(context))
            .setContentTitle("AI summary ready")
            .setContentText("Your transcript and insights are ready to review.")
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setContentIntent(NotificationActionRouter.viewSummary(context, job.transcriptId, job.callId))
            .addAction(0, "View Summary",
                NotificationActionRouter.viewSummary(context, job.transcriptId, job.callId))
            .addAction(0, "View Transcript",
                NotificationActionRouter.viewTranscript(context, job.transcriptId))

        // Cancel progress notification, post result
        NotificationManagerCompat.from(context).cancel(idFor(job.jobId, PROGRESS_BASE))
        // The progress notification is cancelled first because it is ongoing and would otherwise
        // stay next to the result.
        NotificationManagerCompat.from(context).notify(
            idFor(job.jobId, RESULT_BASE), builder.build()
        )
    }

    private fun showFailed(context: Context, job: JobNotification) {
        if (!TelnetiaNotificationPrefs.shouldShow(context, TelnetiaNotificationPrefs.Category.ERRORS)) return

        // A note is added only when the job says credits were definitely not charged. Both true
        // and null add nothing.
        val creditNote = when (job.creditsCharged) {
            true  -> ""
            false -> " Your credits were not charged."
            null  -> ""
        }
        // For example, a null reason with creditsCharged false reads "Something went wrong. Your
        // credits were not charged."
        val message = (job.errorReason ?: "Something went wrong.") + creditNote

        val builder = NotificationCompat.Builder(context, TelnetiaNotificationChannels.ERRORS)
            .setSmallIcon(appIconRes(context))
            .setContentTitle("Processing failed")
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_ERROR)
            .setContentIntent(NotificationActionRouter.viewQueue(context, job.jobId))
            .addAction(0, "Retry",
                NotificationActionRouter.retryJob(context, job.jobId))
            .addAction(0, "View Details",
                NotificationActionRouter.viewQueue(context, job.jobId))

        // Clears the ongoing progress notification before the error is posted under its own ID.
        NotificationManagerCompat.from(context).cancel(idFor(job.jobId, PROGRESS_BASE))
        NotificationManagerCompat.from(context).notify(
            idFor(job.jobId, ERROR_BASE), builder.build()
        )
    }

    /**
     * Cancels all three IDs whether or not they were posted, so it works from any state.
     */
    fun dismissAll(context: Context, jobId: Long) {
        val nm = NotificationManagerCompat.from(context)
        nm.cancel(idFor(jobId, PROGRESS_BASE))
        nm.cancel(idFor(jobId, RESULT_BASE))
        nm.cancel(idFor(jobId, ERROR_BASE))
    }

    /**
     * Removes only the progress notification and leaves any result or error notification in place.
     */
    fun dismissProgress(context: Context, jobId: Long) {
        NotificationManagerCompat.from(context).cancel(idFor(jobId, PROGRESS_BASE))
    }

    /**
     * Uses the app's own icon resource. If applicationInfo.icon is 0, it falls back to a framework
     * icon so the builder always gets a nonzero icon.
     */
    private fun appIconRes(context: Context): Int {
        val res = context.applicationInfo.icon
        return if (res != 0) res else android.R.drawable.stat_sys_download
    }
}
