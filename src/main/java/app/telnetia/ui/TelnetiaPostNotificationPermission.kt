/*
 * Sets up the remote push notification channel and, where the platform requires it, asks for
 * permission to post. ensure always creates the channel first, then requests POST_NOTIFICATIONS
 * only on API 33 and above, where it is a runtime permission. ensureChannel needs only a Context,
 * so it can run without an Activity, and calling it again does nothing once the channel exists.
 */
package app.telnetia.ui

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/**
 * Telnetia Post Notification Permission
 *
 * Makes sure the remote push notification channel exists and, on Android 13+,
 * requests POST_NOTIFICATIONS when it has not been granted yet.
 */
object TelnetiaPostNotificationPermission {
    const val REMOTE_PUSH_CHANNEL_ID = "telnetia_remote_push"
    /**
     * The user's answer reaches the calling Activity's onRequestPermissionsResult with this code;
     * nothing in this object reads that result.
     */
    private const val REQUEST_CODE = 12033

    fun ensure(activity: Activity) {
        ensureChannel(activity)
        if (Build.VERSION.SDK_INT >= 33) {
            val permission = Manifest.permission.POST_NOTIFICATIONS
            val granted =
                activity.checkSelfPermission(
                    permission
                ) == PackageManager.PERMISSION_GRANTED

            if (!granted) {
                activity.requestPermissions(arrayOf(permission), REQUEST_CODE)
            }
        }
    }

    fun ensureChannel(context: Context) {
        // Notification channels exist only from Android O (API 26), so older versions skip channel
        // setup entirely.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // Returning early leaves an existing channel untouched, so changes to the name, importance
        // or description below do not reach devices where the channel was already created.
        if (manager.getNotificationChannel(REMOTE_PUSH_CHANNEL_ID) != null) return

        val channel = NotificationChannel(
            REMOTE_PUSH_CHANNEL_ID,
            "Telnetia remote notifications",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Remote reminders, wallet alerts, scan-ready alerts, and Telnetia updates."
            enableVibration(true)
            setShowBadge(true)
        }

        manager.createNotificationChannel(channel)
    }
}
