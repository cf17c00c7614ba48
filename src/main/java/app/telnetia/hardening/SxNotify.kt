package app.telnetia.hardening

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

// Local notifications built on android.app.Notification.Builder. Gated by
// SxFlags.NOTIFICATIONS_ENABLED and de-duped by an optional key so a given alert
// fires at most once per cooldown window. Never throws into the caller.
object SxNotify {
    private const val PREF = "sx_hardening"
    private const val CHANNEL_ID = "telnetia_hardening"

    fun ensureChannel(ctx: Context) {
        // Channels exist only from API 26; older versions post without one.
        if (Build.VERSION.SDK_INT >= 26) {
            val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
            // Created once; an existing channel is left unchanged.
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Telnetia", NotificationManager.IMPORTANCE_DEFAULT))
            }
        }
    }

    fun notify(ctx: Context, id: Int, title: String, text: String, dedupeKey: String? = null) {
        if (!SxFlags.NOTIFICATIONS_ENABLED) return
        try {
            // Dedupe runs before the channel is created, so a suppressed alert does nothing. A
            // passing check records the time even if posting then fails.
            if (dedupeKey != null && !passDedupe(ctx, dedupeKey)) return
            ensureChannel(ctx)
            val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
            val icon = ctx.applicationInfo.icon // app icon as the small icon
            val n = if (Build.VERSION.SDK_INT >= 26)
                Notification.Builder(ctx, CHANNEL_ID).setContentTitle(title).setContentText(text).setSmallIcon(icon).build()
            else
                @Suppress("DEPRECATION") Notification.Builder(ctx).setContentTitle(title).setContentText(text).setSmallIcon(icon).build()
            nm.notify(id, n)
        } catch (_: Throwable) { /* never throw into a caller */ }
    }

    private fun passDedupe(ctx: Context, key: String): Boolean {
        val p = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val k = "notif_" + key
        val last = p.getLong(k, 0L)
        val now = System.currentTimeMillis()
        val cooldownMs = 60_000L
        // With last at 0, the first call passes; a repeat 30s later is dropped and one at 60s
        // passes. If the clock moves back, the difference is negative and alerts stay blocked.
        if (now - last < cooldownMs) return false
        p.edit().putLong(k, now).apply()
        return true
    }
}
