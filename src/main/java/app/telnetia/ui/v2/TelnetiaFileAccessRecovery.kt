package app.telnetia.ui.v2

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import app.telnetia.util.AudioPermission
import app.telnetia.util.SilentCatch

/**
 * Centralized recovery helper for SAF / audio-URI failures.
 *
 * Surfaces a "this file isn't readable" dialog with concrete next steps.
 *
 * Design rules:
 *  - Single dialog entry point — no duplicated UX scattered around.
 *  - Picker re-launch only happens when the user asks for it.
 *  - "App permissions" routes to ACTION_APPLICATION_DETAILS_SETTINGS.
 *  - The "permission was revoked" hint is only shown when the audio
 *    permission isn't granted.
 */
object TelnetiaFileAccessRecovery {

    /** Open the system "App permissions" screen for this package. */
    fun openAppSettings(context: Context) {
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", context.packageName, null)
        ).apply {
            // The context may not be an Activity, and starting an activity from a non-Activity
            // context requires NEW_TASK.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            // If no screen handles the app-details intent, the general Settings screen is opened
            // instead.
            context.startActivity(intent)
        } catch (t: Throwable) {
            // Fall back to the broader Settings screen so the user can
            // still navigate manually.
            try {
                context.startActivity(Intent(Settings.ACTION_SETTINGS).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                })
            } catch (t2: Throwable) {
                // When both launches fail, the error is only recorded. The caller never sees an
                // exception.
                SilentCatch.record(t2)
            }
        }
    }

    /** Build the standard SAF open-document intent for an audio file. */
    fun buildSafPickerIntent(): Intent =
        Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "audio/*"
            addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION
                    or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
            )
        }

    /**
     * Show the recovery dialog.
     *
     * @param activity      host activity (used for dialog + startActivity)
     * @param audioName     display name of the failing file (nullable)
     * @param onRepick      invoked when user taps "Re-pick file"
     * @param onCancel      optional — invoked when user cancels
     */
    fun show(
        activity: Activity,
        audioName: String?,
        onRepick: () -> Unit,
        onCancel: () -> Unit = {}
    ) {
        // If the permission check itself throws, access is treated as granted, so the "revoked"
        // line is left out.
        val perm = try { AudioPermission.granted(activity) } catch (_: Throwable) { true }
        val msg = buildString {
            append("Telnetia can't read this audio file.").append('\n')
            append('\n')
            // A null or blank name drops both the File line and its blank spacer line.
            if (!audioName.isNullOrBlank()) {
                append("File: ").append(audioName).append('\n')
                append('\n')
            }
            append("This usually means:").append('\n')
            append("- The file was moved or deleted").append('\n')
            append("- A previously granted URI expired").append('\n')
            if (!perm) append("- Audio permission was revoked").append('\n')
            append('\n')
            append("Choose Re-pick to select the file again, or ")
                .append("App permissions to re-grant access.").append('\n')
        }
        val builder = AlertDialog.Builder(activity)
        builder
            .setTitle("Can't open audio")
            .setMessage(msg)
            .setPositiveButton("Re-pick file") { dialog, _ ->
                dialog.dismiss()
                onRepick()
            }
            .setNeutralButton("App permissions") { dialog, _ ->
                dialog.dismiss()
                // The dialog is dismissed before Settings opens, so it is gone when the user
                // returns.
                openAppSettings(activity)
            }
            .setNegativeButton("Cancel") { dialog, _ ->
                dialog.dismiss()
                // dismiss() does not fire the cancel listener, so onCancel runs once, whether from
                // this button or from back/outside-touch.
                onCancel()
            }
            .setCancelable(true)
            .setOnCancelListener { onCancel() }
            .show()
    }
}
