/*
 * Posts a high-priority notification from a server push's title, body and data map. show fills a
 * missing title or body from the data. It then picks a routing key and maps it to a payment
 * screen, the plan picker in retry mode, the credits screen or the app's launcher. The
 * notification id is also the PendingIntent request code. It is derived from the campaign id, or
 * else the type, so pushes sharing that key replace each other. show calls ensureChannels first,
 * so the channel exists on Android 8+ before posting.
 */
package app.telnetia.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.telnetia.payment.WebPaymentActivity
import app.telnetia.payments.PlanPickerActivity
import app.telnetia.ui.web.CreditsWebActivity
import kotlin.jvm.JvmStatic
import kotlin.math.abs

/**
 * Shows server-sent notifications and maps the command/type to the in-app screen to open.
 */
object TelnetiaRemotePushDisplay {
    const val CHANNEL_REMOTE = "telnetia_remote_v12m"
    private const val ID_BASE = 26000

    @JvmStatic
    fun ensureChannels(context: Context) {
        // Channels exist only from API 26. Older versions rely on the builder's priority instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            CHANNEL_REMOTE,
            "Telnetia remote updates",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Server-sent Telnetia status, retention and credit reminders"
            enableVibration(true)
            setShowBadge(true)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        // Safe to call on every show. Re-creating an existing channel id does not reset the
        // importance the user has chosen.
        nm.createNotificationChannel(channel)
    }

    @JvmStatic
    fun show(
        context: Context,
        title: String?,
        body: String?,
        data: Map<String, String> = emptyMap()
    ) {
        val app = context.applicationContext
        ensureChannels(app)
        // A blank title falls back to data["title"], then to "Telnetia". The body follows the same
        // rule with its own default text.
        val safeTitle = if (title.isNullOrBlank()) data["title"] ?: "Telnetia" else title
        val safeBody = if (body.isNullOrBlank()) data["body"] ?: "Open Telnetia for your latest update." else body
        // "type" wins over "command". For example, {type=wallet, command=buy_credits} routes to
        // the credits screen.
        val type = data["type"] ?: data["command"] ?: "remote"
        // This default is used only by the buy-credits branch.
        val planId = data["plan_id"] ?: "credits_500"
        val campaign = data["campaign_id"]
        // abs of a remainder mod 999 gives 0..998, so ids span 26000..26998. For example, a
        // hashCode of -1500 gives -1500 % 999 = -501, then 501, so the id is 26501.
        val notifId = ID_BASE + abs((campaign ?: type).hashCode() % 999)

        val intent: Intent? = when (type) {
            "buy_credits", "low_credits", "credits_exhausted", "open_buy_credits" -> Intent(app, WebPaymentActivity::class.java).apply {
                putExtra("plan_id", planId)
                putExtra("source", "push_remote_v12m")
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            "payment_retry", "retry_payment", "payment_dropoff_followup", "checkout_dropoff" -> Intent(app, PlanPickerActivity::class.java).apply {
                putExtra("telnetia_payment_retry", true)
                putExtra("source", "push_payment_dropoff")
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            "wallet", "credits_updated", "refresh_wallet" -> Intent(app, CreditsWebActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            else -> app.packageManager.getLaunchIntentForPackage(app.packageName)?.apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("telnetia_push_type", type)
                putExtra("telnetia_push_campaign_id", data["campaign_id"] ?: "")
            }
        } ?: return

        // FLAG_UPDATE_CURRENT swaps in new extras when a PendingIntent with the same request code
        // already exists. FLAG_IMMUTABLE is required from API 31.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val pending = PendingIntent.getActivity(app, notifId, intent, flags)
        val notification = NotificationCompat.Builder(app, CHANNEL_REMOTE)
            .setSmallIcon(android.R.drawable.stat_notify_more)
            .setContentTitle(safeTitle)
            .setContentText(safeBody)
            .setStyle(NotificationCompat.BigTextStyle().bigText(safeBody))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setContentIntent(pending)

        // Any exception from notify is swallowed, so show never fails at this step.
        runCatching {
            NotificationManagerCompat.from(app).notify(notifId, notification.build())
        }
    }
}
