/*
 * Background job that pulls pending re-engagement notifications for the signed-in user and posts
 * each one once. doWork resolves the user id, makes sure the channels exist, GETs the user's
 * reengagement endpoint and walks the JSON "pending" array. Each item is routed to a channel by
 * its trigger text, posted, and then recorded in a SharedPreferences file so later runs skip it.
 * Any exception asks WorkManager to retry.
 */
package app.telnetia.ui.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.telnetia.auth.SessionManager
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import app.telnetia.util.TelnetiaDomain

class NotificationFetchWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {

    override fun doWork(): Result {
        return try {
            // With no signed-in user the job ends as success, so there is no backoff; the periodic
            // schedule simply runs it again later.
            val uid = SessionManager.currentUserId(applicationContext) ?: return Result.success()
            ensureChannels(applicationContext)
            val client = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .build()
            val base = TelnetiaDomain.API_BASE_URL.trimEnd('/')
            val url = "$base/api/mobile/reengagement/$uid"
            val resp = client.newCall(Request.Builder().url(url).build()).execute()
            // A missing body becomes "{}", which has no "pending" array, so the next line ends
            // with success. A body that is not JSON throws and leads to a retry.
            val body = resp.body?.string() ?: "{}"
            val arr  = JSONObject(body).optJSONArray("pending") ?: return Result.success()
            val nm   = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Seen ids persist across runs in this file, so an item the server keeps returning is
            // shown only once while app data is kept.
            val seen = applicationContext.getSharedPreferences("telnetia_notif_seen", Context.MODE_PRIVATE)
            for (i in 0 until arr.length()) {
                val n = arr.getJSONObject(i)
                val id = n.optString("id")
                // Items without an id are skipped, since the id serves as both the dedupe key and
                // the notification id.
                if (id.isEmpty() || seen.getBoolean(id, false)) continue
                val title = n.optString("title", "Telnetia")
                val notificationBody = n.optString("body", "")
                val trigger = n.optString("trigger", "general")
                // The checks run in this order and use substring matching, so "streak_dormant"
                // goes to the streak channel. Unmatched triggers, including the default "general",
                // fall through to the general channel.
                val channel = when {
                    trigger.contains("streak") -> "telnetia_streak"
                    trigger.contains("dormant") -> "telnetia_dormant"
                    trigger.contains("festival") -> "telnetia_festival"
                    trigger.contains("coach") -> "telnetia_coach"
                    else -> "telnetia_general"
                }
                val launchIntent = applicationContext.packageManager
                    .getLaunchIntentForPackage(applicationContext.packageName)
                    ?.apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        putExtra("notif_trigger", trigger)
                        putExtra("notif_id", id)
                    }
                // The request code and the notification id both come from id.hashCode().
                // FLAG_UPDATE_CURRENT refreshes the extras when a slot is reused, and
                // FLAG_IMMUTABLE is required from Android 12.
                val pi = PendingIntent.getActivity(applicationContext, id.hashCode(),
                    launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                val notif = NotificationCompat.Builder(applicationContext, channel)
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(title)
                    .setContentText(notificationBody)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(notificationBody))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setContentIntent(pi)
                    .build()
                nm.notify(id.hashCode(), notif)
                // An item is marked seen only after notify, so an exception partway through the
                // loop leaves later items unmarked, and a retry posts only those.
                seen.edit().putBoolean(id, true).apply()
            }
            Result.success()
        } catch (e: Exception) {
            // Retry on transient failures (network error etc.) rather than discarding.
            android.util.Log.e("NotifWorker", "fail", e); Result.retry()
        }
    }

    private fun ensureChannels(ctx: Context) {
        // Notification channels exist only from API 26, so older devices skip this step.
        if (android.os.Build.VERSION.SDK_INT < 26) return
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        listOf(
            "telnetia_streak"   to "Streak",
            "telnetia_dormant"  to "Re-engagement",
            "telnetia_festival" to "Festival",
            "telnetia_coach"    to "Coach",
            "telnetia_general"  to "Telnetia"
        ).forEach { (id, name) ->
            if (nm.getNotificationChannel(id) == null)
                // Only missing channels are created, so an existing channel keeps whatever
                // settings the user has changed.
                nm.createNotificationChannel(NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH))
        }
    }
}
