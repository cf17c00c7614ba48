/*
 * Posts and cancels the audio-library notifications, each under its own fixed id, so a repeat post
 * replaces the earlier one and the dismiss calls can target it. Every post first checks the
 * category toggle in TelnetiaNotificationPrefs and the permission from
 * TelnetiaNotificationPermissionManager, and returns quietly if either fails. Only the new-audio
 * path reads and records prefs state, so that repeats of the same count are suppressed. Taps and
 * buttons carry PendingIntents from NotificationActionRouter.
 */
package app.telnetia.notifications

import android.content.Context
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

object AudioLibraryNotificationManager {

    private const val TAG = "TelnetiaNotifAudio"

    private const val NEW_AUDIO_ID = 500001
    private const val PERMISSION_ATTENTION_ID = 500002
    private const val SCAN_FAILED_ID = 500003

    /**
     * 10 × 60,000 = 600,000 ms.
     */
    private const val DEBOUNCE_MS = 10 * 60_000L

    /**
     * applicationInfo.icon is 0 when the app declares no icon, so the system download icon is used
     * instead.
     */
    private fun appIconRes(context: Context): Int =
        context.applicationInfo.icon.takeIf { it != 0 }
            ?: android.R.drawable.stat_sys_download

    fun notifyNewAudio(context: Context, newCount: Int) {
        // Non-positive counts post nothing and leave the stored time and count untouched.
        if (newCount <= 0) return
        if (!TelnetiaNotificationPrefs.shouldShow(context, TelnetiaNotificationPrefs.Category.NEW_AUDIO)) {
            Log.d(TAG, "new-audio category disabled, skipping")
            return
        }
        if (!TelnetiaNotificationPermissionManager.canPostNotifications(context)) {
            Log.d(TAG, "no permission, skipping")
            return
        }
        val lastNotifiedAt = TelnetiaNotificationPrefs.lastNewAudioNotifiedAt(context)
        val lastCount = TelnetiaNotificationPrefs.lastNewAudioCount(context)
        val timeSince = System.currentTimeMillis() - lastNotifiedAt
        // A post is skipped only when both the count matches and the window has not passed. For
        // example, 3 files recorded 5 minutes ago, then 3 again, is skipped. 4 files is posted,
        // and 3 files after 11 minutes is posted.
        if (lastCount == newCount && timeSince < DEBOUNCE_MS) {
            Log.d(TAG, "debounced — same count $newCount within ${timeSince}ms")
            return
        }

        // For example, 1 gives "1 new audio file" and 5 gives "5 new audio files".
        val title = "Telnetia found ${pluralize(newCount, "new audio file", "new audio files")}"
        val body = "Review them before processing. Nothing is uploaded until you approve."

        val builder = NotificationCompat.Builder(context, "telnetia_audio_library")
            .setSmallIcon(appIconRes(context))
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
            .setContentIntent(NotificationActionRouter.reviewNewAudio(context))
            .addAction(0, "Review", NotificationActionRouter.reviewNewAudio(context))
            .addAction(0, "Ignore", NotificationActionRouter.ignoreBroadcast(context, NEW_AUDIO_ID))

        NotificationManagerCompat.from(context).notify(NEW_AUDIO_ID, builder.build())
        // The count and time are recorded only after a successful notify call, so the checks above
        // that return early never move the debounce window.
        TelnetiaNotificationPrefs.recordNewAudioNotification(context, newCount)
    }

    /**
     * There is no debounce here; each call re-posts and replaces any visible one with the same id.
     */
    fun notifyPermissionRevoked(context: Context) {
        if (!TelnetiaNotificationPrefs.shouldShow(context, TelnetiaNotificationPrefs.Category.ERRORS)) return
        if (!TelnetiaNotificationPermissionManager.canPostNotifications(context)) return

        val builder = NotificationCompat.Builder(context, "telnetia_errors")
            .setSmallIcon(appIconRes(context))
            .setContentTitle("Audio access needs attention")
            .setContentText("Reconnect your audio library to continue detecting files.")
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_ERROR)
            .setContentIntent(NotificationActionRouter.reconnectAccess(context))
            .addAction(0, "Reconnect", NotificationActionRouter.reconnectAccess(context))

        NotificationManagerCompat.from(context).notify(PERMISSION_ATTENTION_ID, builder.build())
    }

    /**
     * This shares the error channel and the reconnect tap target with the permission notification,
     * but it has no action button and no dismiss helper.
     */
    fun notifyScanFailedRepeatedly(context: Context) {
        if (!TelnetiaNotificationPrefs.shouldShow(context, TelnetiaNotificationPrefs.Category.ERRORS)) return
        if (!TelnetiaNotificationPermissionManager.canPostNotifications(context)) return

        val builder = NotificationCompat.Builder(context, "telnetia_errors")
            .setSmallIcon(appIconRes(context))
            .setContentTitle("Audio scan needs attention")
            .setContentText("Telnetia couldn't detect new audio. Open the app to retry.")
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_ERROR)
            .setContentIntent(NotificationActionRouter.reconnectAccess(context))

        NotificationManagerCompat.from(context).notify(SCAN_FAILED_ID, builder.build())
    }

    fun dismissNewAudio(context: Context) {
        NotificationManagerCompat.from(context).cancel(NEW_AUDIO_ID)
    }

    fun dismissPermissionAttention(context: Context) {
        NotificationManagerCompat.from(context).cancel(PERMISSION_ATTENTION_ID)
    }

    /**
     * Only exactly 1 uses the singular form; 0 and negatives would take the plural form, though
     * notifyNewAudio never passes them.
     */
    private fun pluralize(n: Int, singular: String, plural: String): String {
        return if (n == 1) "1 $singular" else "$n $plural"
    }
}
