/*
 * Fetches the current Firebase Cloud Messaging token and POSTs it as JSON to the server's
 * register-token endpoint, along with device and app details. syncIfPossible gets the token
 * asynchronously and passes any non-blank token to registerToken, which callers can also invoke
 * directly with a known token. registerToken does its network work on a new background thread. It
 * reads an optional user id and bearer token from a fixed list of preference files. On a 2xx reply
 * it records the token and the time in its own preference file. Failures are only logged and never
 * rethrown.
 */
package app.telnetia.push

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import app.telnetia.util.TelnetiaDomain

object TelnetiaPushTokenManager {
    private const val TAG = "TelnetiaPushToken"
    /**
     * A getter, so the URL is rebuilt on every access. trimEnd stops a base ending in "/" from
     * producing a double slash before "api".
     */
    private val REGISTER_URL: String get() = TelnetiaDomain.API_BASE_URL.trimEnd('/') + "/api/push/register-token"
    /**
     * Written only after a 2xx registration and holds last_token and last_registered_at. The shown
     * code never reads it back.
     */
    private const val PREF = "telnetia_push_state"

    fun syncIfPossible(context: Context) {
        // This catch covers getInstance or token throwing when Firebase is not set up. A failure
        // of the token task itself goes to the failure listener instead.
        try {
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { token ->
                    if (!token.isNullOrBlank()) registerToken(context.applicationContext, token)
                }
                .addOnFailureListener { error ->
                    Log.w(TAG, "FCM token fetch failed", error)
                }
        } catch (error: Throwable) {
            Log.w(TAG, "FCM unavailable or not initialized", error)
        }
    }

    fun registerToken(context: Context, token: String) {
        // Network I/O cannot run on the main thread, so each call starts its own thread and
        // returns at once.
        Thread {
            try {
                val payload = JSONObject()
                    .put("token", token)
                    .put("platform", "android")
                    .put("package_name", context.packageName)
                    .put("device_id", deviceId(context))
                    .put("app_version", appVersion(context))
                    .put("sdk_int", Build.VERSION.SDK_INT.toString())
                    .put("model", "${Build.MANUFACTURER} ${Build.MODEL}")

                // user_id is added only when some file holds a non-blank value for one of these
                // keys. Otherwise the field is left out of the payload.
                findStringPreference(context, listOf("user_id", "uid", "account_id", "telnetia_user_id"))
                    ?.takeIf { it.isNotBlank() }
                    ?.let { payload.put("user_id", it) }

                val connection = (URL(REGISTER_URL).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 10_000
                    readTimeout = 10_000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("X-Telnetia-App", "android")
                    // The Authorization header is set only when a non-blank value is found. The
                    // lookup uses the same file-first order as the user id.
                    findStringPreference(context, listOf("access_token", "auth_token", "jwt", "token"))
                        ?.takeIf { it.isNotBlank() }
                        ?.let { setRequestProperty("Authorization", "Bearer $it") }
                }

                // finally disconnects even if writing the body or reading the status throws.
                try {
                // use closes the writer, which flushes the whole JSON body before responseCode is
                // read.
                OutputStreamWriter(connection.outputStream).use { writer ->
                    writer.write(payload.toString())
                }

                // Reading responseCode completes the request and blocks until the status arrives
                // or the 10 s read timeout fires.
                val code = connection.responseCode
                if (code in 200..299) {
                    // apply() saves asynchronously, so the stored values may not be on disk when
                    // this thread ends.
                    context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                        .edit()
                        .putString("last_token", token)
                        .putLong("last_registered_at", System.currentTimeMillis())
                        .apply()
                    Log.i(TAG, "FCM token registered with VPS")
                } else {
                    Log.w(TAG, "FCM token registration failed code=$code")
                }
                } finally {
                    connection.disconnect()
                }
            } catch (error: Throwable) {
                // Catches everything from JSON building, URL opening, timeouts and I/O, so the
                // thread never crashes the app.
                Log.w(TAG, "FCM token registration error", error)
            }
        }.start()
    }

    private fun deviceId(context: Context): String {
        return try {
            // Returns "unknown" when ANDROID_ID is null or the lookup throws.
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
        } catch (_: Throwable) { "unknown" }
    }

    private fun appVersion(context: Context): String {
        return try {
            // Returns "unknown" when versionName is null or getPackageInfo throws.
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "unknown"
        } catch (_: Throwable) { "unknown" }
    }

    // Returns the first non-blank value found for any of the keys across the known preference files.
    private fun findStringPreference(context: Context, keys: List<String>): String? {
        // File order takes precedence over key order. For example, "uid" in telnetia_session wins
        // over "user_id" in session.
        val prefFiles = listOf("telnetia_session", "session", "auth", "user", "${context.packageName}_preferences")
        for (fileName in prefFiles) {
            val prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
            for (key in keys) {
                // getString throws if the key holds a non-string value. That case is treated as
                // absent, so the search moves on.
                val value = try { prefs.getString(key, null) } catch (_: Throwable) { null }
                if (!value.isNullOrBlank()) return value
            }
        }
        return null
    }
}
