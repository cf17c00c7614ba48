package app.telnetia.update

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import app.telnetia.util.TelnetiaDomain

/**
 * ============================================================================
 *  Telnetia Self-Update Checker
 * ----------------------------------------------------------------------------
 *  Fetches a lightweight JSON manifest hosted on the Telnetia download server
 *  and, if the server's `versionCode` is higher than the APK currently
 *  installed, shows a dialog inviting the user to download and install the
 *  new build. "Update Now" opens the APK URL with an ACTION_VIEW intent.
 *
 *  Design notes:
 *   • The check happens at most once per MIN_CHECK_INTERVAL_MS (6 h).
 *   • If the user dismisses the dialog, we remember via SharedPreferences
 *     and stop nagging for the same versionCode.
 *   • The network work is on a background coroutine; the main thread is only
 *     touched to show the dialog.
 * ============================================================================
 */
object TelnetiaUpdater {

    private const val TAG = "TelnetiaUpdater"

    /** Where the latest APK manifest is published. */
    private val MANIFEST_URL: String get() =
        TelnetiaDomain.API_BASE_URL.trimEnd('/') + "/download/latest.json"

    private const val PREFS                    = "telnetia_updater_v1"
    private const val KEY_LAST_CHECK           = "last_check_ms"
    private const val KEY_LAST_DISMISSED_VC    = "last_dismissed_vc"
    private const val KEY_LAST_NOTIFIED_VC     = "last_notified_vc"

    /** Don't check more than once every 6 hours. */
    private const val MIN_CHECK_INTERVAL_MS: Long = 6L * 60 * 60 * 1000L

    /** Manifest model. */
    data class Manifest(
        val versionName : String,
        val versionCode : Int,
        val apkUrl      : String,
        val apkSha256   : String,
        val fileSize    : String,
        val releaseDate : String
    )

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Entry point. No-op if the activity is going away or the check is still
     * within the cooldown window.
     */
    fun checkAndPrompt(activity: Activity) {
        if (activity.isFinishing || activity.isDestroyed) return
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now   = System.currentTimeMillis()
        val last  = prefs.getLong(KEY_LAST_CHECK, 0L)
        if (now - last < MIN_CHECK_INTERVAL_MS) return

        scope.launch {
            val manifest = runCatching { fetchManifest() }.getOrNull() ?: return@launch
            prefs.edit().putLong(KEY_LAST_CHECK, System.currentTimeMillis()).apply()

            // versionCode of this build
            @Suppress("DEPRECATION")
            val installedCode = activity.packageManager.getPackageInfo(activity.packageName, 0).versionCode
            if (manifest.versionCode <= installedCode) return@launch
            if (prefs.getInt(KEY_LAST_DISMISSED_VC, 0) == manifest.versionCode) return@launch

            withContext(Dispatchers.Main) {
                if (activity.isFinishing || activity.isDestroyed) return@withContext
                showDialog(activity, manifest, installedCode, prefs)
                prefs.edit().putInt(KEY_LAST_NOTIFIED_VC, manifest.versionCode).apply()
            }
        }
    }

    /** Force a check (ignoring the 6-hour cooldown). */
    fun forceCheck(activity: Activity) {
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit().putLong(KEY_LAST_CHECK, 0L).apply()
        checkAndPrompt(activity)
    }

    // ── Implementation ────────────────────────────────────────────────────

    private fun fetchManifest(): Manifest? {
        val conn = (URL(MANIFEST_URL).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8_000
            readTimeout    = 8_000
            requestMethod  = "GET"
            setRequestProperty("Accept", "application/json")
        }
        return try {
            if (conn.responseCode !in 200..299) return null
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(body)
            Manifest(
                versionName = json.optString("versionName"),
                versionCode = json.optInt("versionCode"),
                apkUrl      = json.optString("apkUrl"),
                apkSha256   = json.optString("apkSha256"),
                fileSize    = json.optString("fileSize"),
                releaseDate = json.optString("releaseDate")
            )
        } catch (t: Throwable) {
            Log.w(TAG, "manifest fetch failed: ${t.message}")
            null
        } finally {
            conn.disconnect()
        }
    }

    private fun showDialog(
        activity: Activity,
        m: Manifest,
        installedCode: Int,
        prefs: android.content.SharedPreferences
    ) {
        val msg = """
            A new version of Telnetia is available.

            Installed:  v${activity.packageManager.getPackageInfo(activity.packageName, 0).versionName} (build $installedCode)
            New:        v${m.versionName} (build ${m.versionCode})
            Size:       ${m.fileSize}
            Released:   ${m.releaseDate}

            Tapping "Update Now" will download and install the latest APK.
        """.trimIndent()

        AlertDialog.Builder(activity)
            .setTitle("Update available")
            .setMessage(msg)
            .setCancelable(true)
            .setPositiveButton("Update Now") { _, _ ->
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(m.apkUrl)).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                runCatching { activity.startActivity(intent) }
                    .onFailure { Log.w(TAG, "Could not open APK URL: ${it.message}") }
            }
            .setNegativeButton("Later") { _, _ ->
                prefs.edit().putInt(KEY_LAST_DISMISSED_VC, m.versionCode).apply()
            }
            .show()
    }
}
