/*
 * Handles the user-facing side of starting a scan. Both entry points show a toast, notify the
 * retention engine and send a push notification, and any failure of that notification is
 * swallowed. Only the Activity overload goes on to offer a dialog. That dialog is throttled
 * through a timestamp in shared preferences and can send the task to the background.
 */
package app.telnetia.scan

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.widget.Toast
import app.telnetia.notifications.TelnetiaPushNotifier
import app.telnetia.retention.TelnetiaSmartRetentionEngine

/**
 * Scan-start UX:
 * 1) Short toast that scanning runs in background.
 * 2) From an activity, an optional "run in background" dialog, shown at most
 *    once per [PROMPT_COOLDOWN_MS].
 */
object TelnetiaScanBackgroundUx {

    private const val PREF = "telnetia_scan_background_ux"
    private const val KEY_LAST_PROMPT_AT = "last_prompt_at"
    /**
     * 90_000 ms is 90 seconds between prompts.
     */
    private const val PROMPT_COOLDOWN_MS = 90_000L

    @JvmStatic
    fun onUserStartedScan(activity: Activity) {
        val app = activity.applicationContext
        Toast.makeText(
            app,
            "Scan started. You can keep using Telnetia — we’ll notify you when scan is done.",
            Toast.LENGTH_LONG
        ).show()
        TelnetiaSmartRetentionEngine.onScanStarted(app)
        // Swallowing notifier errors keeps a notification failure from skipping the dialog step.
        try {
            TelnetiaPushNotifier.scanStarted(app)
        } catch (_: Throwable) {
        }
        maybeShowRunInBackgroundDialog(activity)
    }

    @JvmStatic
    fun onUserStartedScan(context: Context) {
        Toast.makeText(
            context.applicationContext,
            "Scan started. You can use Telnetia while we scan.",
            Toast.LENGTH_LONG
        ).show()
        TelnetiaSmartRetentionEngine.onScanStarted(context.applicationContext)
        try {
            TelnetiaPushNotifier.scanStarted(context.applicationContext)
        } catch (_: Throwable) {
        }
    }

    private fun maybeShowRunInBackgroundDialog(activity: Activity) {
        // A finishing activity cannot reliably host a dialog.
        if (activity.isFinishing) return
        val app = activity.applicationContext
        val sp = app.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // With no saved timestamp the default of 0 makes the gap huge, so the first call prompts.
        // A prompt at time T blocks further prompts until T+90000.
        if (now - sp.getLong(KEY_LAST_PROMPT_AT, 0L) < PROMPT_COOLDOWN_MS) return
        // The timestamp is saved before the dialog is built, so an attempt that throws still
        // starts the cooldown.
        sp.edit().putLong(KEY_LAST_PROMPT_AT, now).apply()

        try {
            AlertDialog.Builder(activity)
                .setTitle("Scan is running")
                .setMessage(
                    "Telnetia is scanning your audio in the background. We’ll notify you when records are ready."
                )
                .setPositiveButton("Run in background") { _, _ ->
                    Toast.makeText(app, "Telnetia will notify you once scan is done.", Toast.LENGTH_LONG).show()
                    // Passing true lets the task move back even when this activity is not the root
                    // of its task.
                    activity.moveTaskToBack(true)
                }
                .setNegativeButton("Stay here", null)
                .show()
        } catch (_: Throwable) {
            // ignore if activity not valid for dialogs
        }
    }
}
