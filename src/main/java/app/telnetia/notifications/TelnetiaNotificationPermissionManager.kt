/*
 * Wraps the POST_NOTIFICATIONS runtime permission: checking it, requesting it under a request
 * code, asking whether to show a rationale, and reading the grant back from the result arrays.
 * Below Android 13 the permission counts as granted, requests do nothing and no rationale is
 * needed. requestPermission and handleResult share REQUEST_CODE as their default, so results from
 * a default request match by default.
 */
package app.telnetia.notifications

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

object TelnetiaNotificationPermissionManager {
    const val REQUEST_CODE = 8731

    fun isPermissionGranted(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
    }

    fun canPostNotifications(context: Context): Boolean {
        // The permission alone is not enough. A granted permission with notifications switched off
        // in system settings gives false.
        return isPermissionGranted(context) && NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    fun requestPermission(activity: Activity, requestCode: Int = REQUEST_CODE) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (isPermissionGranted(activity)) return
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            requestCode,
        )
    }

    fun shouldShowRationale(activity: Activity): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false
        return ActivityCompat.shouldShowRequestPermissionRationale(
            activity,
            Manifest.permission.POST_NOTIFICATIONS,
        )
    }

    fun handleResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
        expectedRequestCode: Int = REQUEST_CODE,
    ): Boolean {
        if (requestCode != expectedRequestCode) return false
        // permissions and grantResults are parallel arrays. For [CAMERA, POST_NOTIFICATIONS] with
        // grants [0, -1], idx is 1 and the result is false.
        val idx = permissions.indexOf(Manifest.permission.POST_NOTIFICATIONS)
        if (idx < 0) return false
        // getOrNull yields null when grantResults is shorter than permissions, for example an
        // empty array, so such a result counts as not granted.
        return grantResults.getOrNull(idx) == PackageManager.PERMISSION_GRANTED
    }

    fun rationaleMessage(): String {
        return "Telnetia can notify you when new audio is found, when transcripts and AI summaries are ready, and when wallet credits change. You can turn off any category in Settings."
    }
}
