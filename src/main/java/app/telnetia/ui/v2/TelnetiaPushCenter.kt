package app.telnetia.ui.v2

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.telnetia.R

/**
 * Posts the local notifications that the app raises on its own behalf, the re-engagement, waiting
 * recordings and weekly digest nudges of [app.telnetia.notifications.TelnetiaRetention], on one
 * high-importance channel. A tap opens the app from its launcher.
 */
object TelnetiaPushCenter {
    const val CHANNEL_IMPORTANT = "telnetia_important"

    /**
     * Posts under [id], so a later nudge of the same kind replaces the earlier one instead of
     * stacking. Without the notification permission (API 33+) nothing is posted: these nudges
     * are not worth a permission prompt from a background worker.
     */
    @JvmStatic
    fun notifyImportant(context: Context, title: String, body: String, id: Int) {
        val app = context.applicationContext
        ensureChannel(app)
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(app, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)?.apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // The id is the request code too, so each kind keeps its own PendingIntent.
        val pending = launch?.let {
            PendingIntent.getActivity(app, id, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
        val builder = NotificationCompat.Builder(app, CHANNEL_IMPORTANT)
            .setSmallIcon(R.drawable.ic_logo)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
        if (pending != null) builder.setContentIntent(pending)
        runCatching { NotificationManagerCompat.from(app).notify(id, builder.build()) }
    }

    private fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_IMPORTANT, "Telnetia reminders", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Reminders about waiting recordings and your weekly progress"
            }
        )
    }
}
