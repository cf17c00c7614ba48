/*
 * Creates two high-importance channels and posts local notifications for scanning, processing,
 * completion and tests, with helpers that request the permission or open the permission activity
 * and the system settings. Every posting method goes through notifyNow. It recreates the channels,
 * returns early without the permission, and builds a notification whose tap opens the app's
 * launcher activity. It posts under a fixed id per kind, so a new post of one kind replaces the
 * previous one. In requestThenShowTest the test appears at once only when no system prompt was
 * launched.
 */
package app.telnetia.notifications

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * Local notification manager.
 * Handles the Android 13+ POST_NOTIFICATIONS permission.
 */
object TelnetiaPushNotifier {
    /**
     * This code differs from TelnetiaNotificationPermissionManager.REQUEST_CODE, so a result
     * handler has to compare against the code actually passed.
     */
    const val REQ_POST_NOTIFICATIONS: Int = 12951

    /**
     * Once a channel exists the app cannot change its importance, so new settings only take effect
     * under a new id.
     */
    const val CHANNEL_PROCESSING: String = "telnetia_processing_v12i"
    const val CHANNEL_ALERTS: String = "telnetia_alerts_v12i"

    /**
     * Each id also serves as its PendingIntent's request code, which gives every kind its own
     * intent.
     */
    private const val ID_SCAN_STARTED: Int = 23001
    private const val ID_PROCESSING_STARTED: Int = 23002
    private const val ID_PROCESSING_DONE: Int = 23003
    private const val ID_TEST: Int = 23099

    private const val TAG = "TelnetiaPushNotifier"

    @JvmStatic
    fun ensureChannels(context: Context) {
        // Notification channels exist only from Android 8.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val processing = NotificationChannel(
            CHANNEL_PROCESSING,
            "Telnetia processing V12I",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Scan, queue, processing and completion updates"
            enableVibration(true)
            setShowBadge(true)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }

        val alerts = NotificationChannel(
            CHANNEL_ALERTS,
            "Telnetia alerts V12I",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Important Telnetia alerts and notification tests"
            enableVibration(true)
            setShowBadge(true)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }

        // Creating a channel that already exists only updates its name and description, so this
        // can run before every post.
        manager.createNotificationChannel(processing)
        manager.createNotificationChannel(alerts)
    }

    @JvmStatic
    fun canNotify(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
    }

    @JvmStatic
    fun requestPermissionIfNeeded(activity: Activity, requestCode: Int = REQ_POST_NOTIFICATIONS): Boolean {
        ensureChannels(activity)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false
        if (canNotify(activity)) return false

        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            requestCode,
        )
        return true
    }

    @JvmStatic
    fun openPermissionActivity(context: Context, showTest: Boolean = true) {
        try {
            val intent = Intent(context, TelnetiaNotificationPermissionActivity::class.java)
                .putExtra("show_test", showTest)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (t: Throwable) {
            Log.e(TAG, "openPermissionActivity failed", t)
        }
    }

    @JvmStatic
    fun openNotificationSettings(context: Context) {
        try {
            // Opens this app's notification settings page. Any failure is silently ignored.
            val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (_: Throwable) {
            // ignore
        }
    }

    @JvmStatic
    fun scanStarted(context: Context) {
        notifyNow(
            context = context,
            id = ID_SCAN_STARTED,
            title = "Telnetia scan started",
            body = "Telnetia is scanning eligible audio files in the background.",
            channelId = CHANNEL_PROCESSING,
        )
    }

    @JvmStatic
    fun processingStarted(context: Context, label: String = "AI insight generation") {
        notifyNow(
            context = context,
            id = ID_PROCESSING_STARTED,
            title = "Processing started",
            body = label + " is queued. Telnetia will notify you when it is ready.",
            channelId = CHANNEL_PROCESSING,
        )
    }

    @JvmStatic
    fun processingComplete(context: Context, label: String = "AI summary") {
        // Order matters. "3 records ready" also ends with "ready", so the first branch must run
        // first to give "3 records are ready to review". "Transcript" becomes "Transcript is ready
        // to review." and "Summary ready" becomes "Summary ready to review.". A "records ready"
        // label without a number doesn't match the regex and stays unchanged.
        val polished = when {
            label.contains("records ready", ignoreCase = true) -> {
                label.replace(Regex("(\\d+)\\s+records\\s+ready", RegexOption.IGNORE_CASE), "$1 records are ready to review")
            }
            label.contains("ready to review", ignoreCase = true) -> label
            label.contains("no eligible audio", ignoreCase = true) -> label
            label.startsWith("Scan complete", ignoreCase = true) -> label
            label.endsWith("ready", ignoreCase = true) -> label + " to review."
            else -> label + " is ready to review."
        }
        notifyNow(
            context = context,
            id = ID_PROCESSING_DONE,
            title = "Telnetia insight ready",
            body = polished,
            channelId = CHANNEL_PROCESSING,
        )
    }

    @JvmStatic
    fun showTest(context: Context) {
        notifyNow(
            context = context,
            id = ID_TEST,
            title = "Telnetia notification test",
            body = "Notifications are working. You will receive scan and AI processing updates here.",
            channelId = CHANNEL_ALERTS,
        )
    }

    @JvmStatic
    fun requestThenShowTest(activity: Activity) {
        // When the prompt was launched, the test waits for the calling activity's permission
        // result, which this object does not receive.
        val launchedSystemPrompt = requestPermissionIfNeeded(activity)
        if (!launchedSystemPrompt) {
            showTest(activity)
        }
    }

    private fun notifyNow(
        context: Context,
        id: Int,
        title: String,
        body: String,
        channelId: String,
    ) {
        ensureChannels(context)

        // Only the runtime permission is checked. An app whose notifications are switched off in
        // settings still passes.
        if (!canNotify(context)) {
            Log.w(TAG, "Notification blocked: POST_NOTIFICATIONS not granted")
            return
        }

        val appContext = context.applicationContext
        // This can be null, and then the notification is posted without a content intent.
        val launchIntent = appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)?.apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }

        val pendingIntent = launchIntent?.let {
            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
            // id. FLAG_IMMUTABLE is required when targeting Android 12+.
            PendingIntent.getActivity(
                appContext,
                id,
                it,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }

        // Priority and defaults only matter below Android 8. From then on the channel's importance
        // governs.
        val builder = NotificationCompat.Builder(appContext, channelId)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .apply { if (pendingIntent != null) setContentIntent(pendingIntent) }

        try {
            // A SecurityException can still occur if the permission is revoked between the check
            // and the post. It is logged, so callers never see an exception.
            NotificationManagerCompat.from(appContext).notify(id, builder.build())
            Log.i(TAG, "Notification posted id=" + id + " title=" + title + " channel=" + channelId)
        } catch (se: SecurityException) {
            Log.e(TAG, "Notification SecurityException", se)
        } catch (t: Throwable) {
            Log.e(TAG, "Notification failed", t)
        }
    }
}
