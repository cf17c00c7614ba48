/*
 * Builds the app's notifications. The three low-priority watcher states and the out-of-credits
 * alert are returned for the caller to post, while transcript, summary and upload-failure notices
 * are posted here. Request codes, and for summaries an intent action, keep each purpose's
 * PendingIntent apart so FLAG_UPDATE_CURRENT cannot overwrite one with another.
 */
package app.telnetia.util

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import app.telnetia.R
import app.telnetia.data.Transcript
import app.telnetia.ui.MainActivity
import app.telnetia.ui.TranscriptDetailActivity

object NotificationHelper {

    /**
     * This id is exposed through watcherNotificationId, so posting each watcher state under it
     * makes the new state replace the old one instead of stacking.
     */
    private const val ID_WATCHER = 1001

    fun watcherIdle(
        context: Context,
        foldersCount: Int,
        todayCount: Int,
    ): Notification {
        // Request code 0 keeps this PendingIntent apart from watcherNoCredits, which targets the
        // same activity with code 1. A shared code would let FLAG_UPDATE_CURRENT rewrite one's
        // extras with the other's.
        val open = PendingIntent.getActivity(
            context, 0,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(context, "telnetia_watcher")
            .setSmallIcon(R.drawable.ic_logo)
            .setContentTitle("🎙 Telnetia is watching")
            .setContentText("$foldersCount folders · $todayCount transcripts today")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setContentIntent(open)
            .setShowWhen(false)
            .build()
    }

    /**
     * setProgress(0, 0, true) shows an indeterminate bar with no count of finished uploads.
     */
    fun watcherQueued(context: Context, queuedCount: Int): Notification =
        NotificationCompat.Builder(context, "telnetia_watcher")
            .setSmallIcon(R.drawable.ic_logo)
            .setContentTitle("🔄 Telnetia · $queuedCount queued")
            .setContentText("Uploading recordings...")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setShowWhen(false)
            .setProgress(0, 0, true)
            .build()

    /**
     * Unlike watcherIdle, this state and watcherQueued set no content intent.
     */
    fun watcherOffline(context: Context, queuedCount: Int): Notification =
        NotificationCompat.Builder(context, "telnetia_watcher")
            .setSmallIcon(R.drawable.ic_logo)
            .setContentTitle("📴 Offline")
            .setContentText("$queuedCount files queued · Will resume when online")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setShowWhen(false)
            .build()

    fun watcherNoCredits(context: Context): Notification {
        // The deeplink extra is left for MainActivity to interpret.
        val intent = Intent(context, MainActivity::class.java).apply { putExtra("deeplink", "/packs") }
        val pi = PendingIntent.getActivity(context, 1, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return NotificationCompat.Builder(context, "telnetia_error")
            .setSmallIcon(R.drawable.ic_logo)
            .setContentTitle("⚠ Auto-transcription paused")
            .setContentText("Out of credits — tap to top up")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
    }

    fun transcribed(context: Context, transcript: Transcript) {
        val intent = Intent(context, TranscriptDetailActivity::class.java).apply {
            putExtra("transcript_id", transcript.id)
        }
        // The request code is the transcript id, so each transcript gets its own PendingIntent.
        // Extras are ignored when PendingIntents are matched, so a shared code would point every
        // notice at the latest transcript_id.
        val pi = PendingIntent.getActivity(context, transcript.id.toInt(), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // The preview keeps 180 characters and adds an ellipsis only when text was cut: 200
        // characters become 180 plus '…', while exactly 180 are kept as is.
        val preview = transcript.transcriptText.take(180).let {
            if (transcript.transcriptText.length > 180) "$it…" else it
        }
        val n = NotificationCompat.Builder(context, "telnetia_transcribed")
            .setSmallIcon(R.drawable.ic_logo)
            .setContentTitle("📝 ${transcript.sourceName}")
            .setContentText(preview)
            .setStyle(NotificationCompat.BigTextStyle().bigText(preview))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Transcript 7 posts as id 2007, so a later notice for the same transcript replaces the
        // earlier one.
        nm.notify(transcript.id.toInt() + 2000, n)
    }

    fun summaryReady(context: Context, transcript: Transcript) {
        // When there is no summary, the function returns before building anything.
        val summary = transcript.summaryText ?: return
        val intent = Intent(context, TranscriptDetailActivity::class.java).apply {
            putExtra("transcript_id", transcript.id)
        }
        intent.action = "app.telnetia.action.SUMMARY"
        // The action separates this PendingIntent from the transcribed ones, which have the same
        // target and extra; +5000 keeps the request code apart as well.
        val pi = PendingIntent.getActivity(context, transcript.id.toInt() + 5000, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // The collapsed text shows the first 100 characters, and the expanded style shows the
        // whole summary.
        val n = NotificationCompat.Builder(context, "telnetia_summary")
            .setSmallIcon(R.drawable.ic_logo)
            .setContentTitle("✨ Summary: ${transcript.sourceName}")
            .setContentText(summary.take(100))
            .setStyle(NotificationCompat.BigTextStyle().bigText(summary))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The tag plus id+3000 keeps this notice distinct from the transcribed one for the same
        // transcript, so both stay visible.
        nm.notify("summary", transcript.id.toInt() + 3000, n)
    }

    fun uploadFailed(context: Context, fileName: String, reason: String) {
        val n = NotificationCompat.Builder(context, "telnetia_error")
            .setSmallIcon(R.drawable.ic_logo)
            .setContentTitle("Upload failed: $fileName")
            .setContentText(reason)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .build()
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A clock-based id gives each failure its own notification instead of replacing the
        // previous one.
        nm.notify(System.currentTimeMillis().toInt(), n)
    }

    fun watcherNotificationId(): Int = ID_WATCHER
}
