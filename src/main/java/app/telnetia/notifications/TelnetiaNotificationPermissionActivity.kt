/*
 * Shows a test notification, first asking for POST_NOTIFICATIONS on Android 13+ when it is
 * missing. onCreate creates the channels and then either requests the permission or goes straight
 * to showTestAndClose. The permission result also leads there. That method either posts the test
 * notification or opens the app's notification settings, and finishes the activity after a short
 * delay in both cases.
 */
package app.telnetia.notifications

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.core.app.NotificationManagerCompat
import app.telnetia.ux.TelnetiaUxRuntimeFix

class TelnetiaNotificationPermissionActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Any Throwable from this call is swallowed, so the permission flow still runs.
        try { TelnetiaUxRuntimeFix.applySafeSystemBars(this) } catch (_: Throwable) {}

        // The test notification's channel must exist before anything can be posted on Android 8+.
        TelnetiaPushNotifier.ensureChannels(this)

        // Below Android 13 canNotify returns true, so older devices always take the else branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !TelnetiaPushNotifier.canNotify(this)) {
            // After recreation the pending request's result is still delivered to this instance.
            if (savedInstanceState == null) TelnetiaPushNotifier.requestPermissionIfNeeded(this)
        } else {
            showTestAndClose()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // This runs for any result, whatever the request code. showTestAndClose checks the
        // permission again, so a denial lands on the settings screen.
        showTestAndClose()
    }

    private fun showTestAndClose() {
        // Notifications that the user switched off in settings show nothing, whatever the
        // permission says.
        if (TelnetiaPushNotifier.canNotify(this) && NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            TelnetiaPushNotifier.showTest(this)
            Toast.makeText(this, "Telnetia notification sent", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, "Enable Telnetia notifications in settings", Toast.LENGTH_LONG).show()
            TelnetiaPushNotifier.openNotificationSettings(this)
        }

        // The 900 ms delay is posted on the main looper, and the activity finishes on both
        // branches.
        Handler(Looper.getMainLooper()).postDelayed({ finish() }, 900L)
    }
}
