package app.telnetia.ui.v2

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.telnetia.auth.TelnetiaAuthGate
import app.telnetia.compat.TelnetiaAndroidCompat
import app.telnetia.databinding.V2ActivityPermissionGateBinding
import app.telnetia.permissions.TelnetiaPermissionGatePolicy
import app.telnetia.ui.LoginActivity
import app.telnetia.ui.util.applyContentSystemBarPadding
import app.telnetia.ux.TelnetiaUxRuntimeFix

/**
 * The launch permission gate that SplashActivity routes to on a first start: one card each for
 * audio files, the microphone and notifications (a tap asks for that one), "Allow all", the app's
 * page in the system settings (for a permission that was denied for good) and Continue.
 *
 * Leaving the gate records it through [TelnetiaPermissionGatePolicy.markLaunchGateDone]
 * (`telnetia_perm_gate/shown`, which SplashActivity reads), so it is shown once whatever was
 * granted, and goes on along the Splash route: sign-in without a session, else the main screen.
 */
class PermissionGateActivity : AppCompatActivity() {

    private lateinit var binding: V2ActivityPermissionGateBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        runCatching { TelnetiaUxRuntimeFix.applySafeSystemBars(this) }
        binding = V2ActivityPermissionGateBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applyContentSystemBarPadding()

        binding.v2PermCardAudio.setOnClickListener { ask(listOf(TelnetiaAndroidCompat.audioReadPermission())) }
        binding.v2PermCardMic.setOnClickListener { ask(listOf(Manifest.permission.RECORD_AUDIO)) }
        binding.v2PermCardNotif.setOnClickListener {
            TelnetiaPermissionGatePolicy.requestNotificationForUserAction(this, REQUEST_CODE)
        }
        binding.v2PermAllowAll.setOnClickListener {
            // With nothing left to ask, "Allow all" has done its job and the gate moves on.
            if (!ask(TelnetiaPermissionGatePolicy.requiredRuntimePermissions(this))) leaveGate()
        }
        binding.v2PermSettings.setOnClickListener {
            startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
            )
        }
        binding.v2PermContinue.setOnClickListener { leaveGate() }
    }

    override fun onResume() {
        super.onResume()
        // Also runs on the way back from the settings page, where a permission may have changed.
        render()
    }

    @Deprecated("Deprecated in ComponentActivity")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CODE) render()
    }

    /** True when a system dialog was opened, false when every one of [permissions] is granted. */
    private fun ask(permissions: List<String>): Boolean =
        TelnetiaPermissionGatePolicy.requestPermissionsForUserAction(this, permissions, REQUEST_CODE)

    /** A granted permission's card is dimmed; tapping it again asks nothing. */
    private fun render() {
        dim(binding.v2PermCardAudio, TelnetiaAndroidCompat.hasAudioReadPermission(this))
        dim(binding.v2PermCardMic, TelnetiaPermissionGatePolicy.isGranted(this, Manifest.permission.RECORD_AUDIO))
        dim(binding.v2PermCardNotif, TelnetiaAndroidCompat.hasNotificationPermission(this))
    }

    private fun dim(card: View, granted: Boolean) {
        card.alpha = if (granted) 0.5f else 1f
    }

    private fun leaveGate() {
        TelnetiaPermissionGatePolicy.markLaunchGateDone(this)
        val next = if (TelnetiaAuthGate.isGoogleOAuthSignedIn(this)) MainV2Activity::class.java else LoginActivity::class.java
        startActivity(Intent(this, next).apply {
            // As from Splash: a fresh task, so Back cannot return to the gate.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        })
        finish()
    }

    private companion object {
        const val REQUEST_CODE = 12100
    }
}
