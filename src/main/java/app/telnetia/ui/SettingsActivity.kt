/*
 * Settings screen that links a background-monitoring switch to a stored preference and a
 * foreground WatcherService, with runtime permissions checked first. Turning the switch on looks
 * for missing permissions. If none are missing it saves the preference and starts the service.
 * Otherwise a rationale either launches the permission request or reverts the switch. The
 * permission callback then starts the service or reverts the switch. The other controls store the
 * summary preference, open the folder and history screens, and hand legal URLs to an external
 * viewer.
 */
package app.telnetia.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import app.telnetia.R
import app.telnetia.TelnetiaApplication
import app.telnetia.push.TelnetiaPushRegistrar
import app.telnetia.ui.util.applyContentSystemBarPadding
import app.telnetia.ux.TelnetiaUxRuntimeFix
import app.telnetia.watcher.WatcherService

class SettingsActivity : ComponentActivity() {
    /**
     * The cast throws ClassCastException if the application object is not a TelnetiaApplication.
     */
    private val telnetiaApp: TelnetiaApplication
        get() = applicationContext as TelnetiaApplication

    /**
     * Assigned in onCreate because registerForActivityResult must be called before the activity
     * reaches STARTED, so it cannot be created when the switch is first toggled.
     */
    private lateinit var permLauncher: ActivityResultLauncher<Array<String>>
    private lateinit var watchSwitch: Switch

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any Throwable is swallowed so the screen still opens if the system-bar setup or push
        // registration fails.
        try { TelnetiaUxRuntimeFix.applySafeSystemBars(this) } catch (_: Throwable) {}

        try {
            TelnetiaPushRegistrar.registerNow(this)
        } catch (_: Throwable) {
            // best-effort only
        }
        setContentView(R.layout.activity_settings)
        applyContentSystemBarPadding()

        findViewById<View>(R.id.btnBack)?.setOnClickListener { finish() }

        // Legal links — URLs from resources, opens externally
        findViewById<TextView>(R.id.btn_privacy)?.setOnClickListener {
            openUrl(getString(R.string.legal_privacy_url))
        }
        findViewById<TextView>(R.id.btn_terms)?.setOnClickListener {
            openUrl(getString(R.string.legal_terms_url))
        }

        // The callback gets one entry per permission that was requested; only the missing ones
        // were requested, so already-granted permissions do not appear here.
        permLauncher = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { result ->
            val ok = result.isNotEmpty() && result.values.all { it }
            // all() is true on an empty map, so an empty result is checked for and counts as not granted.
            if (ok) {
                telnetiaApp.prefs.watcherEnabled = true
                startWatcher()
                Log.i("Settings", "Watcher perms granted; service started")
            } else {
                val denied = result.filterValues { !it }.keys
                Log.w("Settings", "Watcher perms denied: ${denied.joinToString()}")
                // Revert switch + prefs so next render is accurate
                revertSwitchToOff()
                Toast.makeText(this,
                    "Background monitoring needs notification & audio access. " +
                    "Enable them in system settings.",
                    Toast.LENGTH_LONG).show()
            }
        }

        watchSwitch = findViewById(R.id.switch_watch)
        // The saved state is applied before the listener is attached, so restoring it does not run
        // handleWatchToggle and start or stop the service.
        watchSwitch.isChecked = telnetiaApp.prefs.watcherEnabled
        watchSwitch.setOnCheckedChangeListener(watchSwitchListener)

        findViewById<Switch>(R.id.switch_summary).apply {
            setChecked(telnetiaApp.prefs.summaryEnabled)
            setOnCheckedChangeListener { _, on -> telnetiaApp.prefs.summaryEnabled = on }
        }

        findViewById<View>(R.id.btn_folders).setOnClickListener {
            startActivity(Intent(this, FolderPickerActivity::class.java))
        }

        findViewById<View>(R.id.btn_history).setOnClickListener {
            startActivity(Intent(this, HistoryActivity::class.java))
        }

        // The version is a fixed string passed into the resource's format template, not read from
        // package info.
        findViewById<TextView>(R.id.version).text =
            getString(R.string.settings_version, "58.2.2")
    }

    /**
     * Kept in a field so revertSwitchToOff can detach and reattach this same instance.
     */
    private val watchSwitchListener = CompoundButton.OnCheckedChangeListener { _, on ->
        handleWatchToggle(on)
    }

    private fun handleWatchToggle(on: Boolean) {
        // Turning monitoring off needs no permissions, so the preference is cleared and the
        // service stopped at once.
        if (!on) {
            telnetiaApp.prefs.watcherEnabled = false
            stopWatcher()
            return
        }
        val missing = PermissionRationale.missingPerms(
            this, PermissionRationale.watcherPerms()
        )
        if (missing.isEmpty()) {
            telnetiaApp.prefs.watcherEnabled = true
            startWatcher()
        } else {
            // The first lambda requests only the permissions that are still missing; the second
            // undoes the switch if the rationale is declined.
            PermissionRationale.showWatcherRationale(
                this,
                { permLauncher.launch(missing) },
                { revertSwitchToOff() },
            )
        }
    }

    private fun revertSwitchToOff() {
        // Avoid re-entering the toggle handler
        watchSwitch.setOnCheckedChangeListener(null)
        watchSwitch.isChecked = false
        // The preference must be cleared here because the listener that would normally clear it is
        // detached.
        telnetiaApp.prefs.watcherEnabled = false
        watchSwitch.setOnCheckedChangeListener(watchSwitchListener)
    }

    private fun startWatcher() {
        val intent = Intent(this, WatcherService::class.java)
        // This uses startForegroundService on newer platforms, so WatcherService has to enter the
        // foreground soon after it starts.
        ContextCompat.startForegroundService(this, intent)
    }

    private fun stopWatcher() {
        val intent = Intent(this, WatcherService::class.java)
        stopService(intent)
    }

    /** Open legal URL — external browser. URL from resources. */
    private fun openUrl(url: String) {
        try {
            // If no installed app can handle the link, the exception is caught and a short toast
            // is shown instead of crashing.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Exception) {
            Toast.makeText(this, "Could not open link", Toast.LENGTH_SHORT).show()
        }
    }
}
