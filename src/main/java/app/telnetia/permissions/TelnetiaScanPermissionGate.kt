/*
 * Before a scan, checks the audio read permission and, on API 33 and above, POST_NOTIFICATIONS,
 * then requests whichever are missing in one system prompt using request code 7645. A toast tells
 * the user how to recover after a denial, which the caller must detect itself.
 */
package app.telnetia.permissions

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object TelnetiaScanPermissionGate {
    const val REQUEST_CODE = 7645

    /**
     * This picks the same version-dependent permission as
     * TelnetiaRuntimePermissionFirewall.audioReadPermission.
     */
    private fun audioPermission(): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_AUDIO
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
    }

    fun hasAudioReadPermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(context, audioPermission()) == PackageManager.PERMISSION_GRANTED
    }

    private fun hasPostNotificationPermission(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            true
        } else {
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Only ungranted permissions go in the array; for example, on API 33 with audio granted and
     * notifications not, it holds just POST_NOTIFICATIONS. When nothing is missing no request is
     * made, and since nothing is returned the caller cannot tell which case happened.
     */
    fun requestMissingPermissionsForScan(activity: Activity) {
        val missing = ArrayList<String>()
        if (!hasAudioReadPermission(activity)) {
            missing.add(audioPermission())
        }
        if (!hasPostNotificationPermission(activity)) {
            missing.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        if (missing.isNotEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toTypedArray(), REQUEST_CODE)
        }
    }

    /**
     * Shows the message without checking any grant results; the caller decides when a denial has
     * happened.
     */
    fun showDeniedMessage(activity: Activity) {
        Toast.makeText(
            activity,
            "Audio permission is required to scan files. Allow Music and audio permission, then tap Start Scan again.",
            Toast.LENGTH_LONG
        ).show()
    }
}
