package app.telnetia.hardening

import android.content.Context
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

// Staged analytics with no external SDKs. Every call is try/catch'd; a failure must
// never affect the calling screen. ANALYTICS_ENABLED is false, so track() is a no-op
// until the flag is flipped.
object SxAnalytics {

    // Random per-install id, created once and kept in prefs; sent with analytics events.
    fun deviceId(ctx: Context): String {
        // Both the per-install id and other Sx state live in the "sx_hardening" prefs file.
        val p = ctx.getSharedPreferences("sx_hardening", Context.MODE_PRIVATE)
        var id = p.getString("device_id", null)
        // The id is created only when absent, so later calls reuse it until the app's prefs are
        // cleared.
        if (id == null) { id = UUID.randomUUID().toString(); p.edit().putString("device_id", id).apply() }
        return id
    }

    fun track(
        ctx: Context,
        event: String,
        screen: String? = null,
        plan: String? = null,
        amount: Double? = null,
        status: String? = null,
        source: String? = null,
    ) {
        // This is checked before any prefs read or JSON build, so with the flag off track() does
        // no work at all.
        if (!SxFlags.ANALYTICS_ENABLED) return
        try {
            // Null optional fields are left out rather than sent as null. The body is built on the
            // calling thread, so the worker thread only does network I/O.
            val body = JSONObject().apply {
                put("event", event)
                put("deviceId", deviceId(ctx))
                put("app", "telnetia")
                put("ts", System.currentTimeMillis())
                if (screen != null) put("screen", screen)
                if (plan != null) put("plan", plan)
                if (amount != null) put("amount", amount)
                if (status != null) put("status", status)
                if (source != null) put("source", source)
            }
            // Single fire-and-forget POST off the calling thread, 4s timeouts; failure is silent.
            Thread {
                try {
                    val c = (URL(SxConfig.BASE_URL + SxConfig.TRACK_PATH)
                        .openConnection() as HttpURLConnection).apply {
                        requestMethod = "POST"
                        connectTimeout = 4000
                        readTimeout = 4000
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json")
                    }
                    try {
                        c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                        c.responseCode // completes the request; result intentionally ignored
                    } finally {
                        c.disconnect()
                    }
                } catch (_: Throwable) {
                    // Endpoint unreachable / offline → silent, non-fatal.
                }
            }.apply { isDaemon = true }.start()
        } catch (_: Throwable) {
            // Never let a failure surface to the UI.
        }
    }
}
