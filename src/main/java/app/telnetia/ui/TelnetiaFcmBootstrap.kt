/*
 * Sets up Firebase Cloud Messaging and shows its notifications: init ensures the notification
 * channel and requests the current token, whose listener passes any non-blank token to
 * saveAndUpload. saveAndUpload stores the token in private SharedPreferences and POSTs it as JSON
 * to the register endpoint on a new thread. showNotification turns a title, body and route into a
 * notification whose tap opens the app with the route as an extra. Most steps run inside
 * runCatching and log failures instead of throwing.
 */
package app.telnetia.ui

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject
import app.telnetia.util.TelnetiaDomain

object TelnetiaFcmBootstrap {
    const val TAG = "TelnetiaFCM"
    const val CHANNEL_ID = "telnetia_remote_push"
    private const val PREF = "telnetia_fcm_v12ah"
    private const val TOKEN_KEY = "token"
    /**
     * Computed on each read; trimEnd drops trailing slashes so a base ending in '/' still gives
     * one slash before the path.
     */
    private val REGISTER_URL: String get() = TelnetiaDomain.API_BASE_URL.trimEnd('/') + "/api/push/register-token"

    fun init(context: Context) {
        Log.i(TAG, "init package=${context.packageName}")
        ensureChannel(context.applicationContext)
        requestToken(context.applicationContext)
    }

    fun requestPostNotificationsIfNeeded(activity: Activity) {
        runCatching {
            // Runtime notification permission exists only from API 33, so older versions skip the
            // check entirely.
            if (Build.VERSION.SDK_INT >= 33) {
                val granted = activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
                Log.i(TAG, "POST_NOTIFICATIONS granted=$granted")
                if (!granted) {
                    activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 12034)
                    Log.i(TAG, "POST_NOTIFICATIONS permission request launched")
                }
            }
        }.onFailure { Log.e(TAG, "requestPostNotificationsIfNeeded failed", it) }
    }

    fun requestToken(context: Context) {
        runCatching {
            // The token arrives later through a Task listener, so this method returns before
            // anything is saved; failed or blank results are logged and dropped without retry.
            FirebaseMessaging.getInstance().token
                .addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        Log.e(TAG, "onNewTokenFetchFailed", task.exception)
                        return@addOnCompleteListener
                    }
                    val token = task.result.orEmpty()
                    if (token.isBlank()) {
                        Log.w(TAG, "onNewTokenFetchBlank")
                        return@addOnCompleteListener
                    }
                    Log.i(TAG, "onNewTokenFetch=${mask(token)}")
                    saveAndUpload(context.applicationContext, token)
                }
        }.onFailure { Log.e(TAG, "requestTokenError", it) }
    }

    fun saveAndUpload(context: Context, token: String) {
        runCatching {
            // apply writes asynchronously and the upload does not wait for it; the upload sends
            // the token argument directly.
            context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .edit()
                .putString(TOKEN_KEY, token)
                .putLong("token_saved_at", System.currentTimeMillis())
                .apply()
            Log.i(TAG, "tokenSaved=${mask(token)}")
            uploadTokenAsync(context.applicationContext, token)
        }.onFailure { Log.e(TAG, "saveAndUploadError", it) }
    }

    private fun uploadTokenAsync(context: Context, token: String) {
        // Each call starts its own thread, so repeated token events give independent uploads.
        thread(name = "telnetia-fcm-token-upload") {
            runCatching {
                val body = JSONObject().apply {
                    put("token", token)
                    put("platform", "android")
                    put("package_name", context.packageName)
                    put("source", "v12ah")
                    put("device_ts", System.currentTimeMillis())
                }.toString()

                // A 15-second timeout throws into the outer runCatching, which logs the failure;
                // nothing retries the upload.
                val conn = (URL(REGISTER_URL).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 15000
                    readTimeout = 15000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    setRequestProperty("Accept", "application/json")
                }
                try {
                OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body) }
                val code = conn.responseCode
                // Reading the response body is best effort; failures leave it empty.
                val responseText = runCatching {
                    // Non-2xx replies carry their body on errorStream, which may be null and then
                    // gives an empty string; the log keeps at most 180 characters.
                    val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                    stream?.bufferedReader()?.readText() ?: ""
                }.getOrDefault("")
                Log.i(TAG, "tokenUploadResult code=$code body=${responseText.take(180)}")
                } finally {
                    conn.disconnect()
                }
            }.onFailure { Log.e(TAG, "tokenUploadError", it) }
        }
    }

    fun showNotification(context: Context, titleRaw: String?, bodyRaw: String?, routeRaw: String?) {
        runCatching {
            val app = context.applicationContext
            // Null or blank inputs fall back to fixed defaults.
            val title = titleRaw?.takeIf { it.isNotBlank() } ?: "Telnetia"
            val body = bodyRaw?.takeIf { it.isNotBlank() } ?: "Open Telnetia for your latest update."
            val route = routeRaw?.takeIf { it.isNotBlank() } ?: "home"
            ensureChannel(app)
            // On API 33+ without the permission nothing is posted, and the message is not kept for
            // later.
            if (Build.VERSION.SDK_INT >= 33 && app.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                Log.w(TAG, "POST_NOTIFICATIONS_NOT_GRANTED displayBlocked title=$title route=$route")
                return
            }
            // SINGLE_TOP with CLEAR_TOP hands the intent to an existing instance of the target
            // activity rather than stacking a new one.
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
                ?: Intent(app, MainActivity::class.java)
            launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            launch.putExtra("telnetia_route", route)
            launch.putExtra("source", "telnetia_v12ah_fcm")
            // Using route.hashCode() as the request code gives each route its own PendingIntent; a
            // later notification for the same route reuses it, and FLAG_UPDATE_CURRENT replaces
            // its extras.
            val pi = PendingIntent.getActivity(
                app,
                route.hashCode(),
                launch,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // Before API 26 the deprecated builder is used, and setPriority, not channel
            // importance, sets how prominent the notification is.
            val notification = if (Build.VERSION.SDK_INT >= 26) {
                Notification.Builder(app, CHANNEL_ID)
            } else {
                @Suppress("DEPRECATION") Notification.Builder(app)
            }
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(Notification.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setPriority(Notification.PRIORITY_HIGH)
                .build()
            val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The id is the current time in whole seconds kept below Int.MAX_VALUE, so 5,500 ms
            // gives 5; two notifications in the same second share an id, and the second replaces
            // the first.
            val id = ((System.currentTimeMillis() / 1000L) % Int.MAX_VALUE).toInt()
            nm.notify(id, notification)
            Log.i(TAG, "Notification display OK id=$id title=$title route=$route")
        }.onFailure {
            Log.e(TAG, "Notification display failed", it)
        }
    }

    fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT < 26) return
        runCatching {
            // This return exits ensureChannel itself, because runCatching is inline.
            val manager = context.getSystemService(NotificationManager::class.java) ?: return
            val existing = manager.getNotificationChannel(CHANNEL_ID)
            // An existing channel is returned as is, so changes to the name, importance or
            // description below do not reach devices that already have it.
            if (existing != null) {
                Log.i(TAG, "channelExists id=$CHANNEL_ID importance=${existing.importance}")
                return
            }
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Telnetia remote notifications",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Remote reminders, wallet alerts, scan-ready alerts, and Telnetia updates."
                enableVibration(true)
                setShowBadge(true)
            }
            manager.createNotificationChannel(channel)
            Log.i(TAG, "channelCreated id=$CHANNEL_ID")
        }.onFailure { Log.e(TAG, "channelCreateError", it) }
    }

    /** Shortens long tokens for logging. */
    fun mask(token: String): String = if (token.length > 18) token.take(10) + "..." + token.takeLast(6) else token
}
