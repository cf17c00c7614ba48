package app.telnetia.ui.v2

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import app.telnetia.update.TelnetiaUpdateChecker
import kotlin.concurrent.thread

/**
 * "Check for updates" on the profile: reads the update manifest the backend holds
 * (`download/latest.json`) and compares its versionCode with the installed one, through
 * [TelnetiaUpdateChecker]'s fetch and prompt. A newer version offers to open its APK link in the
 * browser (the app never installs anything itself); otherwise the user is told the app is up to
 * date. With `silent` only a newer version is shown. Unlike the check on app open, an asked-for
 * check skips the reminder cooldown.
 */
object UpdateChecker {
    @Volatile private var running = false

    fun checkAsync(activity: Activity, silent: Boolean) {
        if (running) return
        running = true
        if (!silent) Toast.makeText(activity, "Checking for updates…", Toast.LENGTH_SHORT).show()
        thread(name = "telnetia-update-check") {
            val outcome = runCatching { TelnetiaUpdateChecker.fetchLatest() }
            running = false
            Handler(Looper.getMainLooper()).post {
                if (activity.isFinishing || activity.isDestroyed) return@post
                val latest = outcome.getOrNull()
                val installed = TelnetiaUpdateChecker.installedVersionCode(activity)
                when {
                    latest == null -> if (!silent) {
                        Toast.makeText(activity, "Couldn't check for updates. Try again later.", Toast.LENGTH_SHORT).show()
                    }
                    // A manifest for another package says nothing about this app.
                    latest.versionCode > installed &&
                        (latest.packageName.isBlank() || latest.packageName == activity.packageName) ->
                        // Required by the server, or the installed build is below the oldest one it supports.
                        TelnetiaUpdateChecker.showUpdatePrompt(activity, latest, latest.required || installed < latest.minSupportedVersionCode)
                    !silent -> Toast.makeText(activity, "Telnetia is up to date.", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
