/*
 * Builds and posts the app's engagement notifications (scan results, digests, credit warnings,
 * motivation, weekly stats, a test) on one high-importance channel. Each public method only
 * composes a title and body and picks a fixed id and category. All of them then go through post,
 * which makes sure the channel exists, stops if notifications are blocked, attaches a tap action
 * that opens the app and posts the notification. Callers such as the broadcast receiver also call
 * ensureChannel and canNotify directly.
 */
package app.telnetia.retention

import android.Manifest
import android.app.Notification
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

object TelnetiaSmartRetentionNotifier {

    /**
     * On API 26+ user settings for sound and importance are tied to this id. Changing the string
     * creates a separate channel instead of updating the old one.
     */
    const val CHANNEL_RETENTION = "telnetia_smart_retention_v14"

    /**
     * Each kind has a fixed id, so posting the same kind again replaces its previous notification
     * instead of stacking. post also uses the id as the PendingIntent request code, which keeps
     * each kind's tap intent separate.
     */
    private const val ID_SCAN_READY = 26101
    private const val ID_DAILY_DIGEST = 26102
    private const val ID_REENGAGE = 26103
    private const val ID_BUY_CREDITS = 26104
    private const val ID_DAILY_MOTIVATION = 26105
    private const val ID_WEEKLY_WIN = 26106
    private const val ID_TEST = 26199

    @JvmStatic
    fun ensureChannel(context: Context) {
        // Notification channels exist only from API 26. Below that the builder ignores the channel
        // id and uses its own priority and defaults.
        if (Build.VERSION.SDK_INT < 26) return

        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            CHANNEL_RETENTION,
            "Telnetia smart AI reminders",
            NotificationManager.IMPORTANCE_HIGH
        )

        channel.description = "Emotional reminders, positive quotes, scan nudges, wallet alerts and AI summary motivation"
        channel.enableVibration(true)
        channel.setShowBadge(true)
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC

        // Creating a channel whose id already exists does not add a duplicate, so this is called
        // before every post.
        manager.createNotificationChannel(channel)
    }

    @JvmStatic
    fun canNotify(context: Context): Boolean {
        // Covers the user switching the app's notifications off in system settings.
        val enabled = NotificationManagerCompat.from(context).areNotificationsEnabled()

        // From API 33 posting also needs the POST_NOTIFICATIONS runtime permission. On older
        // versions it is granted implicitly, hence true.
        val permissionGranted = if (Build.VERSION.SDK_INT >= 33) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }

        return enabled && permissionGranted
    }

    @JvmStatic
    fun scanReady(context: Context, count: Int) {
        // count 1 gives "1 recording found", 3 gives "3 recordings found", and 0 or a negative
        // count falls back to the generic "Scan completed" text.
        val body = if (count > 0) {
            "🎧 $count recording${if (count == 1) "" else "s"} found. Turn them into summaries, follow-ups and next actions ✨"
        } else {
            "🎧 Scan completed. Open Telnetia and turn conversations into clear action 🚀"
        }

        post(
            context = context,
            id = ID_SCAN_READY,
            title = "Your call intelligence is ready ✨",
            body = body,
            category = NotificationCompat.CATEGORY_RECOMMENDATION
        )
    }

    @JvmStatic
    fun dailyDigest(context: Context) {
        post(
            context = context,
            id = ID_DAILY_DIGEST,
            title = "Today’s calls can become tomorrow’s wins 🚀",
            body = "Open Telnetia to scan recent conversations and generate AI summaries, buying signals and follow-ups ✨",
            category = NotificationCompat.CATEGORY_REMINDER
        )
    }

    @JvmStatic
    fun reengage(context: Context) {
        post(
            context = context,
            id = ID_REENGAGE,
            title = "Don’t let useful call details fade 🧠",
            body = "A 30-second Telnetia check can recover next steps, objections and opportunities you may forget 💡",
            category = NotificationCompat.CATEGORY_REMINDER
        )
    }

    @JvmStatic
    fun buyCredits(context: Context, credits: Long, @Suppress("UNUSED_PARAMETER") source: String = "wallet") {
        // Zero or negative credits gets the out-of-credits text. For example, 5 gives "Only 5
        // credits left".
        val body = if (credits <= 0L) {
            "⚡ You’re out of credits. Add credits and keep your AI summaries moving without delay."
        } else {
            "⚡ Only $credits credits left. Top up now so your next important call never gets stuck."
        }

        post(
            context = context,
            id = ID_BUY_CREDITS,
            title = "Keep your Telnetia momentum alive ✨",
            body = body,
            category = NotificationCompat.CATEGORY_STATUS
        )
    }

    /**
     * Widens Int to Long and delegates, so Int and Long callers get the same text.
     */
    @JvmStatic
    fun buyCredits(context: Context, credits: Int, source: String = "wallet") {
        buyCredits(context, credits.toLong(), source)
    }

    @JvmStatic
    fun dailyMotivation(context: Context, seed: Int = 0) {
        val messages = listOf(
            "🌱 Small step today: process one call and clear tomorrow’s follow-up.",
            "💪 Your best opportunities hide in conversations. Let Telnetia surface them.",
            "✨ One summary can save time, reduce stress and protect momentum.",
            "🎯 Turn messy call details into action items before they fade.",
            "🚀 Open Telnetia for 60 seconds and move one conversation forward."
        )

        // floorMod keeps the index in 0..4 even for a negative seed: 7 picks index 2 and -1 picks
        // index 4. Plain % would give -1 and throw.
        val body = messages[Math.floorMod(seed, messages.size)]

        post(
            context = context,
            id = ID_DAILY_MOTIVATION,
            title = "Positive Telnetia reminder ✨",
            body = body,
            category = NotificationCompat.CATEGORY_REMINDER
        )
    }

    @JvmStatic
    fun weeklyWin(context: Context, processed: Int) {
        // 1 gives "1 call", while 0 or more than one gives "calls".
        post(
            context = context,
            id = ID_WEEKLY_WIN,
            title = "Your Telnetia weekly win 🏆",
            body = "You processed $processed call${if (processed == 1) "" else "s"}. Review insights and follow-ups to keep deals moving 🚀",
            category = NotificationCompat.CATEGORY_STATUS
        )
    }

    @JvmStatic
    fun test(context: Context) {
        post(
            context = context,
            id = ID_TEST,
            title = "✨ Telnetia smart notification test",
            body = "Emotional reminders, payment alerts, wallet credits and daily positive nudges are active 🚀",
            category = NotificationCompat.CATEGORY_STATUS
        )
    }

    private fun post(
        context: Context,
        id: Int,
        title: String,
        body: String,
        category: String
    ) {
        // Ensured on every post, so notifications work even if nothing created the channel at
        // startup.
        ensureChannel(context)

        // Blocked notifications are dropped silently. Nothing is queued for later.
        if (!canNotify(context)) return

        // The application context keeps the PendingIntent and builder from holding on to a
        // short-lived Activity or receiver context.
        val appContext = context.applicationContext

        // This is null when the package has no launcher activity, and the notification is then
        // posted without a tap action. NEW_TASK is required to start an activity from a
        // non-Activity context, and CLEAR_TOP reuses an existing instance.
        val launch = appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)
            ?.apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }

        val pendingIntent = launch?.let {
            // FLAG_UPDATE_CURRENT refreshes an existing intent with the same request code.
            // FLAG_IMMUTABLE is mandatory on API 31+.
            PendingIntent.getActivity(
                appContext,
                id,
                it,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        // Priority, visibility and defaults only take effect below API 26. From 26 on, the
        // channel's importance and vibration settings govern.
        val builder = NotificationCompat.Builder(appContext, CHANNEL_RETENTION)
            .setSmallIcon(android.R.drawable.stat_notify_more)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(category)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setDefaults(Notification.DEFAULT_ALL)

        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent)
        }

        try {
            // Any exception from building or posting is swallowed, so callers never see a failure.
            NotificationManagerCompat.from(appContext).notify(id, builder.build())
        } catch (_: Throwable) {
            // Fail silently.
        }
    }
}
