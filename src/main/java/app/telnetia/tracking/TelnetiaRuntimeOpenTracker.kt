/*
 * Records app-open analytics by requesting tracking-image URLs on a background thread. track
 * reuses a random identifier from private shared preferences, or creates one. It then sends a
 * one-time first-open event until a send succeeds, and sends a plain open event on every call.
 * send builds the query from the package name, the appVersion string and the platform level. Every
 * exception is swallowed, so callers never see a failure; a failed first-open send only leaves the
 * flag unset.
 */
package app.telnetia.tracking

import android.content.Context
import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import app.telnetia.util.TelnetiaDomain

object TelnetiaRuntimeOpenTracker {
    /**
     * Renaming this file loses the stored identifier and flag, so a new identifier is made and
     * first-open is sent again.
     */
    private const val PREF_NAME = "telnetia_runtime_open_tracking_v1"
    private const val KEY_DEVICE_ID = "anonymous_device_id"
    private const val KEY_FIRST_OPEN_SENT = "app_first_open_sent"

    fun track(context: Context) {
        try {
            // The application context keeps the worker thread from holding an Activity; the given
            // context is the fallback when it is null.
            val appContext = context.applicationContext ?: context
            // A new thread starts on each call. Two quick calls can both send AppFirstOpen,
            // because each reads the flag before either send finishes.
            Thread {
                try {
                    val prefs = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                    var deviceId = prefs.getString(KEY_DEVICE_ID, null)
                    if (deviceId.isNullOrBlank()) {
                        deviceId = UUID.randomUUID().toString()
                        prefs.edit().putString(KEY_DEVICE_ID, deviceId).apply()
                    }
                    if (!prefs.getBoolean(KEY_FIRST_OPEN_SENT, false)) {
                        val firstOk = send(appContext, "AppFirstOpen", deviceId)
                        // The flag is written only after a successful send, so a failed first-open
                        // is retried on the next track call.
                        if (firstOk) prefs.edit().putBoolean(KEY_FIRST_OPEN_SENT, true).apply()
                    }
                    // Sent on every call, whatever the first-open result.
                    send(appContext, "AppOpen", deviceId)
                } catch (_: Throwable) {
                }
            }.start()
        } catch (_: Throwable) {
        }
    }

    private fun send(context: Context, event: String, deviceId: String): Boolean {
        var connection: HttpURLConnection? = null
        return try {
            val packageName = context.packageName ?: "app.telnetia"
            val version = appVersion(context)
            val gifName = if (event == "AppFirstOpen") "app-first-open.gif" else "app-open.gif"
            // Trailing slashes on the base are trimmed so the path never gets a double slash; the
            // millisecond ts makes each URL unique.
            val url = "${TelnetiaDomain.API_BASE_URL.trimEnd('/')}/fb-install/$gifName" +
                "?event=" + enc(event) +
                "&device=" + enc(deviceId) +
                "&pkg=" + enc(packageName) +
                "&version=" + enc(version) +
                "&sdk=" + Build.VERSION.SDK_INT +
                "&ts=" + System.currentTimeMillis()
            connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            // Connect and read are each capped at 4 s, so a slow network cannot hold the thread
            // for long.
            connection.connectTimeout = 4000
            connection.readTimeout = 4000
            connection.useCaches = false
            connection.setRequestProperty("User-Agent", "TelnetiaAndroidOpenTracker/1.0 ($packageName; Android ${Build.VERSION.SDK_INT})")
            // Reading responseCode is what actually performs the request.
            val code = connection.responseCode
            // Redirect statuses count as success too; any exception returns false instead.
            code in 200..399
        } catch (_: Throwable) {
            false
        } finally {
            try { connection?.disconnect() } catch (_: Throwable) {}
        }
    }

    private fun appVersion(context: Context): String {
        return try {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            val name = info.versionName ?: "unknown"
            // The version code comes from longVersionCode on API 28 and up and from versionCode
            // below that. For example, name "2.1" with code 42 gives "2.1-42".
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode.toString() else @Suppress("DEPRECATION") info.versionCode.toString()
            "$name-$code"
        } catch (_: Throwable) { "unknown" }
    }

    private fun enc(value: String): String {
        // If encoding throws, the raw value is placed in the URL unencoded.
        return try { URLEncoder.encode(value, "UTF-8") } catch (_: Throwable) { value }
    }
}
