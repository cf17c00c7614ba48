/*
 * Creates five notification channels and posts notifications on a given channel. show() calls
 * setupChannels() first, so the channel exists before anything is posted. The tap intent opens
 * either the given activity or the app's launch activity, in a fresh task. notifId serves as both
 * the PendingIntent request code and the notification ID, so reusing an ID replaces the earlier
 * notification and its pending intent.
 */
package app.telnetia.ui.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat

import app.telnetia.ui.SplashActivity

/**
 * Telnetia notification channel system — 5 channels.
 * All channel creation is idempotent (safe to call on every app start).
 */
object TelnetiaNotifManager {

    /**
     * These IDs are the keys the system stores channels under; show() posts to whatever channelId
     * it receives.
     */
    const val CHANNEL_STREAK   = "streak"
    const val CHANNEL_BRIEF    = "brief"
    const val CHANNEL_MANTRA   = "mantra"
    const val CHANNEL_DEAL     = "deal"
    const val CHANNEL_SUB      = "subscription"

    /** Create all channels. Safe to call on every start. */
    fun setupChannels(context: Context) {
        // NotificationChannel exists only from API 26, so older devices skip channel setup
        // entirely.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose ID already exists does not duplicate it or change its
        // importance, which makes repeated calls harmless.
        listOf(
            NotificationChannel(CHANNEL_STREAK, "Streak alerts",
                NotificationManager.IMPORTANCE_HIGH),
            NotificationChannel(CHANNEL_BRIEF, "Daily brief",
                NotificationManager.IMPORTANCE_DEFAULT),
            NotificationChannel(CHANNEL_MANTRA, "Daily motivation",
                NotificationManager.IMPORTANCE_LOW),
            NotificationChannel(CHANNEL_DEAL, "Deal & customer alerts",
                NotificationManager.IMPORTANCE_DEFAULT),
            NotificationChannel(CHANNEL_SUB, "Subscription & credits",
                NotificationManager.IMPORTANCE_DEFAULT)
        ).forEach { mgr.createNotificationChannel(it) }
    }

    /**
     * Show a notification.
     * @param targetActivity Activity class to deep-link into (null = main launcher activity)
     */
    fun show(
        context: Context,
        channelId: String,
        notifId: Int,
        title: String,
        body: String,
        targetActivity: Class<*>? = null,
    ) {
        setupChannels(context)  // idempotent
        val intent = if (targetActivity != null) {
            Intent(context, targetActivity)
        } else {
            // getLaunchIntentForPackage may return null, so SplashActivity is the fallback.
            context.packageManager.getLaunchIntentForPackage(context.packageName)
                ?: Intent(context,
                    SplashActivity::class.java)
        }.apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK) }

        val pi = PendingIntent.getActivity(
            context, notifId, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // setPriority only matters below API 26; from 26 on, the channel's importance governs.
        val notif = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .notify(notifId, notif)
    }
}
