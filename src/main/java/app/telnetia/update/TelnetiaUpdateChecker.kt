/*
 * Checks a server-published JSON manifest for a newer build when the app opens and, if one
 * applies, shows a dialog that sends the user to an APK download. checkOnAppOpen works on a
 * background thread: it reads the installed version code, fetches the manifest through
 * fetchLatest, filters on package name, version and the reminder cooldown, then posts
 * showUpdatePrompt to the main thread. SharedPreferences keep the last prompt time and version so
 * that optional prompts are throttled. The running flag makes a call that arrives during a check
 * return at once, and is cleared however the worker ends.
 */
package app.telnetia.update

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject
import app.telnetia.util.TelnetiaDomain

object TelnetiaUpdateChecker {
    /**
     * Both URLs are getters, so each access rebuilds them from the current base URL; trimEnd stops
     * a trailing slash from doubling.
     */
    private val LATEST_JSON_URL: String get() = TelnetiaDomain.API_BASE_URL.trimEnd('/') + "/download/latest.json"
    private val FALLBACK_APK_URL: String get() = TelnetiaDomain.API_BASE_URL.trimEnd('/') + "/download/app-latest.apk"

    private const val PREF = "telnetia_update_checker_v1l"
    private const val KEY_LAST_OPTIONAL_PROMPT = "last_optional_prompt_ms"
    private const val KEY_LAST_SEEN_VERSION = "last_seen_version_code"

    /**
     * Volatile so the reset done on the worker thread is visible to later callers on the main
     * thread.
     */
    @Volatile private var running = false

    data class LatestInfo(
        val packageName: String,
        val versionCode: Long,
        val versionName: String,
        val apkUrl: String,
        val required: Boolean,
        val minSupportedVersionCode: Long,
        val remindAfterHours: Long,
        val message: String
    )

    fun checkOnAppOpen(activity: Activity) {
        if (running) return
        running = true

        thread(name = "telnetia-update-check-v1l") {
            try {
                val installed = installedVersionCode(activity)
                val latest = fetchLatest()

                // A blank package name skips this check; a mismatch means the manifest describes a
                // different app.
                if (latest.packageName.isNotBlank() && latest.packageName != activity.packageName) {
                    return@thread
                }

                // Also ends the check when the manifest lacks versionCode, since it then defaults
                // to 0.
                if (latest.versionCode <= installed) {
                    return@thread
                }

                // Forced when the server demands it or the installed build is below the supported minimum
                val force = latest.required || installed < latest.minSupportedVersionCode
                if (!force && !shouldShowOptional(activity, latest)) {
                    return@thread
                }

                // The dialog must be built on the main thread, so it is posted to the main looper.
                Handler(Looper.getMainLooper()).post {
                    try {
                        showUpdatePrompt(activity, latest, force)
                    } catch (_: Throwable) {
                    }
                }
            } catch (_: Throwable) {
            } finally {
                // Cleared in finally so that every early return or exception allows the next
                // check.
                running = false
            }
        }
    }

    internal fun fetchLatest(): LatestInfo {
        val url = URL(LATEST_JSON_URL)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 8000
            readTimeout = 8000
            setRequestProperty("Accept", "application/json")
        }

        try {
            // A failing HTTP status makes inputStream throw; the exception reaches checkOnAppOpen,
            // which swallows it.
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(text)
            // Missing keys get defaults; remindAfterHours is floored at 1, so the cooldown is at
            // least 3,600,000 ms.
            return LatestInfo(
                packageName = json.optString("packageName", "app.telnetia"),
                versionCode = json.optLong("versionCode", 0L),
                versionName = json.optString("versionName", ""),
                apkUrl = json.optString("apkUrl", FALLBACK_APK_URL).ifBlank { FALLBACK_APK_URL },
                required = json.optBoolean("required", false),
                minSupportedVersionCode = json.optLong("minSupportedVersionCode", 0L),
                remindAfterHours = json.optLong("remindAfterHours", 24L).coerceAtLeast(1L),
                message = json.optString("message", "A new Telnetia update is available with better stability and sync.")
            )
        } finally {
            conn.disconnect()
        }
    }

    private fun shouldShowOptional(activity: Activity, latest: LatestInfo): Boolean {
        val p: SharedPreferences = activity.getSharedPreferences(PREF, Activity.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val last = p.getLong(KEY_LAST_OPTIONAL_PROMPT, 0L)
        val seen = p.getLong(KEY_LAST_SEEN_VERSION, 0L)
        // Hours to milliseconds, e.g. 24 gives 86,400,000.
        val cooldown = latest.remindAfterHours * 60L * 60L * 1000L
        // A version not recorded before is shown at once; the same version waits out the cooldown.
        return seen != latest.versionCode || now - last >= cooldown
    }

    private fun markPromptShown(activity: Activity, latest: LatestInfo) {
        activity.getSharedPreferences(PREF, Activity.MODE_PRIVATE).edit()
            .putLong(KEY_LAST_OPTIONAL_PROMPT, System.currentTimeMillis())
            .putLong(KEY_LAST_SEEN_VERSION, latest.versionCode)
            .apply()
    }

    internal fun showUpdatePrompt(activity: Activity, latest: LatestInfo, force: Boolean) {
        if (activity.isFinishing) return
        if (activity.isDestroyed) return

        // Recorded before the dialog appears, for forced prompts as well, so a new optional prompt
        // for this version waits for the cooldown.
        markPromptShown(activity, latest)

        val title = if (force) "Telnetia update required" else "Telnetia update available"
        val version = if (latest.versionName.isNotBlank()) "Version ${latest.versionName}" else "Version code ${latest.versionCode}"
        val body = buildString {
            append(latest.message)
            append("\n\n")
            append(version)
            if (force) append("\n\nThis update is required to continue using Telnetia safely.")
        }

        val builder = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(body)
            .setPositiveButton("Update now") { _, _ -> openUpdate(activity, latest.apkUrl) }

        if (!force) {
            builder.setNegativeButton("Later", null)
            builder.setCancelable(true)
        } else {
            builder.setCancelable(false)
        }

        val dialog = builder.show()
        if (force) {
            // AlertDialog dismisses on a button click by default; replacing the listener after
            // show keeps the forced dialog open after the user taps Update now.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { openUpdate(activity, latest.apkUrl) }
        }
    }

    /**
     * Opens the URL with ACTION_VIEW; if that throws, it retries with the fallback APK URL and
     * ignores a second failure.
     */
    private fun openUpdate(activity: Activity, apkUrl: String) {
        try {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (_: Throwable) {
            try {
                activity.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(FALLBACK_APK_URL)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (_: Throwable) {
            }
        }
    }

    internal fun installedVersionCode(activity: Activity): Long {
        return try {
            val info = activity.packageManager.getPackageInfo(activity.packageName, 0)
            // longVersionCode exists from API 28; older releases only have the int versionCode.
            if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()
        } catch (_: Throwable) {
            // A result of 0 makes any manifest with a positive versionCode count as newer.
            0L
        }
    }
}
