package app.telnetia.ui.v2

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import app.telnetia.util.TelnetiaDomain
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * "Check for updates" on the profile: reads the update manifest the backend holds
 * (`download/latest.json`) and compares its versionCode with the installed one. A newer version
 * offers to open its APK link in the browser (the app never installs anything itself); otherwise
 * the user is told the app is up to date. With `silent` only a newer version is shown.
 */
object UpdateChecker {
    @Volatile private var running = false

    fun checkAsync(activity: Activity, silent: Boolean) {
        if (running) return
        running = true
        if (!silent) Toast.makeText(activity, "Checking for updates…", Toast.LENGTH_SHORT).show()
        thread(name = "telnetia-update-check") {
            val outcome = runCatching { fetchLatest() }
            running = false
            Handler(Looper.getMainLooper()).post {
                if (activity.isFinishing || activity.isDestroyed) return@post
                val latest = outcome.getOrNull()
                val installed = installedVersionCode(activity)
                when {
                    latest == null -> if (!silent) {
                        Toast.makeText(activity, "Couldn't check for updates. Try again later.", Toast.LENGTH_SHORT).show()
                    }
                    // A manifest for another package says nothing about this app.
                    latest.versionCode > installed &&
                        (latest.packageName.isBlank() || latest.packageName == activity.packageName) ->
                        showUpdate(activity, latest, installed)
                    !silent -> Toast.makeText(activity, "Telnetia is up to date.", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private class Latest(
        val packageName: String,
        val versionCode: Long,
        val versionName: String,
        val apkUrl: String,
        val required: Boolean,
        val minSupportedVersionCode: Long,
        val message: String,
    )

    private fun fetchLatest(): Latest {
        val base = TelnetiaDomain.API_BASE_URL.trimEnd('/')
        val conn = (URL("$base/download/latest.json").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 8000
            readTimeout = 8000
            setRequestProperty("Accept", "application/json")
        }
        try {
            if (conn.responseCode !in 200..299) error("http ${conn.responseCode}")
            val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            return Latest(
                packageName = json.optString("packageName", ""),
                versionCode = json.optLong("versionCode", 0L),
                versionName = json.optString("versionName", ""),
                apkUrl = json.optString("apkUrl", "").ifBlank { "$base/download/app-latest.apk" },
                required = json.optBoolean("required", false),
                minSupportedVersionCode = json.optLong("minSupportedVersionCode", 0L),
                message = json.optString("message", "A new version of Telnetia is available."),
            )
        } finally {
            conn.disconnect()
        }
    }

    private fun showUpdate(activity: Activity, latest: Latest, installed: Long) {
        // Required by the server, or the installed build is below the oldest one it supports.
        val force = latest.required || installed < latest.minSupportedVersionCode
        val version = latest.versionName.ifBlank { "code ${latest.versionCode}" }
        val dialog = AlertDialog.Builder(activity)
            .setTitle(if (force) "Telnetia update required" else "Telnetia update available")
            .setMessage("${latest.message}\n\nVersion $version")
            .setPositiveButton("Update now") { _, _ ->
                runCatching {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(latest.apkUrl)))
                }.onFailure {
                    Toast.makeText(activity, "No app can open the download link.", Toast.LENGTH_SHORT).show()
                }
            }
            .setCancelable(!force)
        if (!force) dialog.setNegativeButton("Later", null)
        dialog.show()
    }

    private fun installedVersionCode(activity: Activity): Long = runCatching {
        val info = activity.packageManager.getPackageInfo(activity.packageName, 0)
        if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
    }.getOrDefault(0L)
}
