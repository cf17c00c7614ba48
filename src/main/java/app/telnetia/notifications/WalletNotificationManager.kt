/*
 * Posts and clears wallet notifications on the "telnetia_wallet" channel. Each notify method first
 * checks TelnetiaNotificationPrefs for the WALLET category and then
 * TelnetiaNotificationPermissionManager, and returns silently if either refuses. Only then does it
 * build a NotificationCompat notification whose taps go through NotificationActionRouter. Each
 * kind posts under its own fixed ID, so a new one replaces the previous one of that kind, and
 * dismissAll cancels those same IDs.
 */
package app.telnetia.notifications

import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Wallet/credits notification builder.
 */
object WalletNotificationManager {
    private const val TAG = "TelnetiaNotifWallet"

    // Notification IDs
    private const val CREDITS_ADDED_ID = 600001
    /**
     * These three IDs and CREDITS_ADDED_ID are the full set that dismissAll cancels, so a new
     * notification kind needs its ID added there too.
     */
    private const val INSUFFICIENT_ID = 600002
    private const val PAYMENT_FAILED_ID = 600003
    private const val REFRESH_FAILED_ID = 600004

    fun notifyCreditsAdded(context: Context, creditsAdded: Int, newBalance: Int) {
        // Both gates fail quietly, with no error raised and nothing posted, so callers can't tell
        // whether the notification was shown.
        if (!TelnetiaNotificationPrefs.shouldShow(context, TelnetiaNotificationPrefs.Category.WALLET)) return
        if (!TelnetiaNotificationPermissionManager.canPostNotifications(context)) return
        val builder = NotificationCompat.Builder(context, "telnetia_wallet")
            .setSmallIcon(appIconRes(context))
            .setContentTitle("${creditsAdded} credits added")
            .setContentText("New balance: ${newBalance} credits.")
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setContentIntent(NotificationActionRouter.openMain(context))
        // Because the ID is fixed, two top-ups in a row leave only the latest notification and its
        // newest balance.
        NotificationManagerCompat.from(context).notify(CREDITS_ADDED_ID, builder.build())
    }

    fun notifyInsufficientCredits(context: Context, neededCredits: Int, availableCredits: Int) {
        if (!TelnetiaNotificationPrefs.shouldShow(context, TelnetiaNotificationPrefs.Category.WALLET)) return
        if (!TelnetiaNotificationPermissionManager.canPostNotifications(context)) return
        // With neededCredits 10 and availableCredits 3, this reads "Need 10 credits, only 3
        // available. …"; it is reused in BigTextStyle so the whole sentence shows when expanded.
        val text = "Need $neededCredits credits, only $availableCredits available. Add credits to continue."
        val builder = NotificationCompat.Builder(context, "telnetia_wallet")
            .setSmallIcon(appIconRes(context))
            .setContentTitle("Not enough credits")
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
            .setContentIntent(NotificationActionRouter.addCredits(context))
            .addAction(0, "Add Credits", NotificationActionRouter.addCredits(context))
        NotificationManagerCompat.from(context).notify(INSUFFICIENT_ID, builder.build())
    }

    fun notifyPaymentFailed(context: Context, reason: String?) {
        if (!TelnetiaNotificationPrefs.shouldShow(context, TelnetiaNotificationPrefs.Category.WALLET)) return
        if (!TelnetiaNotificationPermissionManager.canPostNotifications(context)) return
        // A null or whitespace-only reason falls back to the default message, and any other reason
        // is sanitized before display.
        val safe = reason?.takeIf { it.isNotBlank() }
            ?.let { sanitize(it) }
            ?: "Payment didn't go through. No credits were charged."
        val builder = NotificationCompat.Builder(context, "telnetia_wallet")
            .setSmallIcon(appIconRes(context))
            .setContentTitle("Payment failed")
            .setContentText(safe)
            .setStyle(NotificationCompat.BigTextStyle().bigText(safe))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_ERROR)
            .setContentIntent(NotificationActionRouter.addCredits(context))
            .addAction(0, "Try Again", NotificationActionRouter.addCredits(context))
        NotificationManagerCompat.from(context).notify(PAYMENT_FAILED_ID, builder.build())
    }

    fun notifyRefreshStale(context: Context) {
        if (!TelnetiaNotificationPrefs.shouldShow(context, TelnetiaNotificationPrefs.Category.WALLET)) return
        if (!TelnetiaNotificationPermissionManager.canPostNotifications(context)) return
        // Uses low priority, unlike the other wallet notifications.
        val builder = NotificationCompat.Builder(context, "telnetia_wallet")
            .setSmallIcon(appIconRes(context))
            .setContentTitle("Wallet balance may be stale")
            .setContentText("Telnetia couldn't refresh your balance. Open the app to retry.")
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setContentIntent(NotificationActionRouter.openMain(context))
        NotificationManagerCompat.from(context).notify(REFRESH_FAILED_ID, builder.build())
    }

    fun dismissAll(context: Context) {
        val mgr = NotificationManagerCompat.from(context)
        // Runs without the prefs or permission checks that the notify methods apply.
        mgr.cancel(CREDITS_ADDED_ID); mgr.cancel(INSUFFICIENT_ID); mgr.cancel(PAYMENT_FAILED_ID); mgr.cancel(REFRESH_FAILED_ID)
    }

    private fun sanitize(s: String): String {
        // Trimming comes before the 160-character cut, so leading spaces don't use up the limit,
        // and masking then works on the shortened text.
        var out = s.trim().take(160)
        // Mask long numeric sequences and e-mail addresses
        out = out.replace(Regex("\\b\\d{6,}\\b"), "••••")
        out = out.replace(Regex("\\b[\\w.+-]+@[\\w.-]+\\.[a-zA-Z]{2,}\\b"), "[email]")
        return out
    }

    /**
     * Falls back to a platform drawable when the application info reports icon ID 0.
     */
    private fun appIconRes(context: Context): Int =
        context.applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.stat_sys_download
}
