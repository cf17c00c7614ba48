/*
 * Fetches the Firebase Cloud Messaging token and posts it as JSON to the backend, trying three
 * endpoints in order until one answers 2xx. Entry points either post a token they already have on
 * a background thread, or fetch a fresh token first through forceRegister, forceRegisterBlocking
 * and postTokenSync. A failed fetch-and-post enqueues a WorkManager job named after its reason.
 * The cached token, last HTTP or negative internal code, result text and timestamp share one
 * private SharedPreferences file, which lastStatus reads back as one summary line.
 */
package app.telnetia.push

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONObject
import app.telnetia.util.TelnetiaDomain

/**
 * Registra o token FCM no backend: tenta endpoints conhecidos em sequencia,
 * guarda o ultimo resultado e reagenda via WorkManager quando falha.
 */
object TelnetiaPushRegistrar {
    /**
     * Preferences file shared by postTokenSync, saveStatus, heartbeat and lastStatus for the
     * cached token and last-attempt status.
     */
    private const val PREF = "telnetia_push_v12y"
    private const val KEY_TOKEN = "fcm_token"
    private const val KEY_LAST_CODE = "last_http_code"
    private const val KEY_LAST_RESULT = "last_result"
    private const val KEY_LAST_AT = "last_at"
    private const val TAG = "SonorixPushV12Y"

    /**
     * A getter, so the list is rebuilt from API_BASE_URL on each access; trimEnd stops a base
     * ending in '/' from giving a double slash. Order matters because postTokenSync stops at the
     * first 2xx.
     */
    private val ENDPOINTS: List<String> get() = listOf(
        "${TelnetiaDomain.API_BASE_URL.trimEnd('/')}/api/push/register-token",
        "${TelnetiaDomain.API_BASE_URL.trimEnd('/')}/api/push/register",
        "${TelnetiaDomain.API_BASE_URL.trimEnd('/')}/api/mobile/push/register"
    )

    @JvmStatic
    fun installStartupRetries(context: Context) {
        val app = context.applicationContext
        forceRegister(app, "startup_now")
        val h = Handler(Looper.getMainLooper())
        // Delays all count from this call, not from each other, so the retries run about 3 s, 15
        // s, 45 s and 2 min after startup, each starting its own thread through forceRegister.
        listOf(3_000L, 15_000L, 45_000L, 120_000L).forEachIndexed { i, delay ->
            h.postDelayed({ forceRegister(app, "startup_retry_${i + 1}") }, delay)
        }
        // Enqueued whatever the immediate and delayed attempts later return.
        enqueueWorker(app, "startup")
    }

    @JvmStatic
    fun registerNow(context: Context) {
        val app = context.applicationContext
        forceRegister(app, "register_now")
    }

    @JvmStatic
    fun registerToken(context: Context, token: String) {
        val app = context.applicationContext
        // Posts the given token without fetching one; failures here only update the stored status
        // and never enqueue a worker.
        postTokenAsync(app, token, "onNewToken")
    }

    @JvmStatic
    fun heartbeat(context: Context) {
        val app = context.applicationContext
        val cached = app.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY_TOKEN, "").orEmpty()
        // A cached token longer than 20 characters is reposted as is; one of exactly 20 still
        // takes the fetch path, although postTokenAsync would accept it.
        if (cached.length > 20) postTokenAsync(app, cached, "heartbeat") else forceRegister(app, "heartbeat_no_token")
    }

    @JvmStatic
    fun forceRegister(context: Context, source: String = "manual") {
        val app = context.applicationContext
        // Keeps the blocking fetch off the caller's thread; on false, the unique work name becomes
        // "retry_after_" plus source, so repeated failures from one source replace each other.
        thread(name = "telnetia-fcm-register-v12y") {
            val ok = forceRegisterBlocking(app, source)
            if (!ok) enqueueWorker(app, "retry_after_$source")
        }
    }

    @JvmStatic
    fun forceRegisterBlocking(context: Context, source: String = "worker"): Boolean {
        val app = context.applicationContext
        // Errors are ignored so the token fetch below still runs and reports its own failure.
        try { FirebaseApp.initializeApp(app) } catch (_: Throwable) {}

        return try {
            try { FirebaseMessaging.getInstance().isAutoInitEnabled = true } catch (_: Throwable) {}
            try {
                TelnetiaRemotePushDisplay.ensureChannels(app)
            } catch (_: Throwable) {}

            val messaging = FirebaseMessaging.getInstance()
            // Tasks.await must not run on the main thread; a timeout after 25 s throws and is
            // recorded as -21 below.
            val token = Tasks.await(messaging.token, 25, TimeUnit.SECONDS).orEmpty()
            // Negative codes are internal: -20 short token, -21 fetch failure, -30 exception at
            // one endpoint, -31 every endpoint failed.
            if (token.length < 20) {
                saveStatus(app, -20, "blank_or_short_fcm_token source=$source")
                Log.w(TAG, "blank_or_short_fcm_token source=$source")
                return false
            }
            postTokenSync(app, token, source)
        } catch (t: Throwable) {
            val msg = "fcm_get_failed ${t.javaClass.simpleName}: ${t.message.orEmpty()} source=$source"
            saveStatus(app, -21, msg)
            Log.w(TAG, msg, t)
            false
        }
    }

    @JvmStatic
    fun lastStatus(context: Context): String {
        val prefs = context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val token = prefs.getString(KEY_TOKEN, "").orEmpty()
        // Summary exposes only the first 12 characters and the length; a code of 0 and time of 0
        // mean nothing has been recorded.
        val prefix = token.take(12)
        val len = token.length
        val code = prefs.getInt(KEY_LAST_CODE, 0)
        val at = prefs.getLong(KEY_LAST_AT, 0L)
        val result = prefs.getString(KEY_LAST_RESULT, "").orEmpty()
        return "tokenPrefix=$prefix tokenLen=$len code=$code at=$at result=$result"
    }

    private fun postTokenAsync(context: Context, token: String, source: String) {
        // Same 20-character minimum as postTokenSync, checked before a thread is started.
        if (token.length < 20) return
        thread(name = "telnetia-post-fcm-v12y") {
            postTokenSync(context.applicationContext, token, source)
        }
    }

    private fun postTokenSync(context: Context, token: String, source: String): Boolean {
        if (token.length < 20) return false
        val app = context.applicationContext
        // Cached before any POST, so heartbeat can repost it even when every endpoint fails.
        app.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY_TOKEN, token).apply()

        // Read from a separate preferences file; a blank auth value sends no Authorization header
        // and a missing user id is sent as 0.
        val auth = app.getSharedPreferences("telnetia_prefs", Context.MODE_PRIVATE).getString("auth_token", "").orEmpty()
        val userId = app.getSharedPreferences("telnetia_prefs", Context.MODE_PRIVATE).getLong("user_id", 0L)

        // The token goes under both "fcm_token" and "token"; source is prefixed so the backend
        // sees which trigger posted it.
        val json = JSONObject()
            .put("fcm_token", token)
            .put("token", token)
            .put("platform", "android")
            .put("app_package", app.packageName)
            .put("app_version", appVersion(app))
            .put("device_id", deviceId(app))
            .put("device_model", Build.MANUFACTURER + " " + Build.MODEL)
            .put("sdk_int", Build.VERSION.SDK_INT)
            .put("notification_permission", notificationPermission(app))
            .put("user_id", userId)
            .put("source", "android_v12y_$source")
            .toString()

        // Holds the last endpoint's outcome so the final -31 status can embed it.
        var lastResult = ""
        // forEach is inline, so the return true inside it returns from postTokenSync and skips the
        // remaining endpoints; finally still disconnects.
        ENDPOINTS.forEach { endpoint ->
            var conn: HttpURLConnection? = null
            try {
                conn = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 15000
                    readTimeout = 15000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("X-Telnetia-Client", "android-v15b")
                    setRequestProperty("User-Agent", "TelnetiaAndroid/58.2.0 push-v15b")
                    if (auth.isNotBlank()) {
                        // Prefix check ignores case: "bearer abc" is sent unchanged, "abc" becomes
                        // "Bearer abc".
                        setRequestProperty("Authorization", if (auth.startsWith("Bearer ", true)) auth else "Bearer $auth")
                    }
                }
                conn.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
                // Reading responseCode sends the request; connection errors throw into the catch
                // and the loop moves to the next endpoint.
                val code = conn.responseCode
                val body = readBody(conn)
                val ok = code in 200..299
                lastResult = "endpoint=$endpoint http=$code ok=$ok body=${body.take(180)} source=$source"
                // Status is overwritten for each endpoint, so after a success it holds the 2xx
                // result rather than earlier failures.
                saveStatus(app, code, lastResult)
                if (ok) {
                    Log.i(TAG, "FCM token posted: $lastResult")
                    return true
                }
                Log.w(TAG, "FCM token post failed: $lastResult")
            } catch (t: Throwable) {
                lastResult = "endpoint=$endpoint post_failed ${t.javaClass.simpleName}: ${t.message.orEmpty()} source=$source"
                saveStatus(app, -30, lastResult)
                Log.w(TAG, lastResult, t)
            } finally {
                try { conn?.disconnect() } catch (_: Throwable) {}
            }
        }
        // Reached only when no endpoint answered 2xx.
        saveStatus(app, -31, "all_endpoints_failed $lastResult")
        return false
    }

    private fun readBody(conn: HttpURLConnection?): String {
        if (conn == null) return ""
        return try {
            // Non-2xx bodies come from errorStream, which can be null and then yields an empty
            // string.
            val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
            stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        } catch (_: Throwable) {
            ""
        }
    }

    /**
     * apply writes asynchronously; code, text and timestamp always change together.
     */
    private fun saveStatus(context: Context, code: Int, result: String) {
        context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putInt(KEY_LAST_CODE, code)
            .putString(KEY_LAST_RESULT, result)
            .putLong(KEY_LAST_AT, System.currentTimeMillis())
            .apply()
    }

    private fun enqueueWorker(context: Context, reason: String) {
        try {
            // Runs only with a connected network; exponential backoff from 30 s applies when the
            // worker asks for a retry.
            val req = OneTimeWorkRequest.Builder(TelnetiaPushTokenWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .addTag("telnetia_push_v12y")
                .build()
            // REPLACE cancels a pending job with the same reason, so each reason has at most one
            // queued job.
            WorkManager.getInstance(context.applicationContext)
                .enqueueUniqueWork("telnetia_push_token_v12y_$reason", ExistingWorkPolicy.REPLACE, req)
        } catch (t: Throwable) {
            Log.w(TAG, "enqueueWorker failed: ${t.javaClass.simpleName}")
        }
    }

    private fun appVersion(context: Context): String {
        return try {
            val pi = context.packageManager.getPackageInfo(context.packageName, 0)
            // longVersionCode exists from API 28; otherwise the older int code is widened, giving
            // e.g. "1.2(34)", or "" if the lookup throws.
            val code = if (android.os.Build.VERSION.SDK_INT >= 28) pi.longVersionCode else pi.versionCode.toLong()
            "${pi.versionName.orEmpty()}($code)"
        } catch (_: Throwable) { "" }
    }

    private fun deviceId(context: Context): String {
        // Empty string when the id is null or the lookup throws.
        return try { android.provider.Settings.Secure.getString(context.contentResolver, android.provider.Settings.Secure.ANDROID_ID).orEmpty() } catch (_: Throwable) { "" }
    }

    private fun notificationPermission(context: Context): Boolean {
        return try {
            // Below API 33 there is no runtime notification permission, so true is reported;
            // errors also report true.
            if (android.os.Build.VERSION.SDK_INT >= 33) {
                androidx.core.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) == android.content.pm.PackageManager.PERMISSION_GRANTED
            } else true
        } catch (_: Throwable) { true }
    }
}
