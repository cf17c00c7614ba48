/*
 * Works out which permissions the recordings-folder watcher needs on the current API level,
 * narrows them to those not yet granted, and shows a dialog that explains them. The dialog's
 * outcome goes only to the caller's callbacks. Nothing in this object raises the system permission
 * prompt itself.
 */
package app.telnetia.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

/**
 * PermissionRationale — shows a dialog explaining WHY each permission is needed
 * before the system prompt fires.
 */
object PermissionRationale {

    // Permission sets used by the recordings folder watcher
    fun watcherPerms(): Array<String> = buildList {
        // TIRAMISU is API 33, which split media read access by type and made posting notifications
        // a runtime permission. Older versions need only READ_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            add(Manifest.permission.POST_NOTIFICATIONS)
            add(Manifest.permission.READ_MEDIA_AUDIO)
        } else {
            add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    }.toTypedArray()

    /**
     * Keeps the input order and returns an empty array when every permission is already granted.
     */
    fun missingPerms(context: Context, perms: Array<String>): Array<String> =
        perms.filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }.toTypedArray()

    fun showWatcherRationale(
        context: Context,
        onAllow: () -> Unit,
        onDeny: () -> Unit,
    ) {
        // The appcompat AlertDialog needs a context with an AppCompat theme. Each button dismisses
        // the dialog and then calls its callback. Back or a tap outside cancels the dialog, which
        // also reaches onDeny. Dismissing through a button does not trigger the cancel listener,
        // so onDeny runs only once per path.
        AlertDialog.Builder(context)
            .setTitle("🎙  Watch your recordings folder")
            .setMessage(
                "Telnetia will watch your chosen folders for new audio files and auto-transcribe them in the background.\n\n" +
                "• Notifications — to show transcript status in your status bar\n" +
                "• Audio files — to read newly saved recordings\n\n" +
                "Telnetia does not capture audio or listen to your microphone."
            )
            .setPositiveButton("Allow") { d, _ -> d.dismiss(); onAllow() }
            .setNegativeButton("Not now") { d, _ -> d.dismiss(); onDeny() }
            .setOnCancelListener { onDeny() }
            .setCancelable(true)
            .show()
    }
}
