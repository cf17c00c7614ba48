package app.telnetia.ui.v2

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import app.telnetia.R
import app.telnetia.audio.AudioScannerWorker
import app.telnetia.permissions.TelnetiaRuntimePermissionFirewall

/**
 * Asks for the audio-read permission (Music and audio, or storage before Android 13) that the
 * inbox scan needs, saying why first. With access, granted now or before, it goes on to
 * [ScannedAudioInboxV725Activity] and closes. The scan flag arrives as `telnetia_start_scan`,
 * `start_scan` or `auto_scan` (the permission firewall sends all three); the scan CTAs send none
 * and mean a scan, so it defaults to true.
 */
class AudioScanPermissionV2Activity : BaseV2Activity() {
    override fun layoutRes(): Int = R.layout.v2_activity_audio_scan_permission

    private var startScan = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startScan = intent.getBooleanExtra(
            "telnetia_start_scan",
            intent.getBooleanExtra("start_scan", intent.getBooleanExtra("auto_scan", true)),
        )
        if (TelnetiaRuntimePermissionFirewall.hasAudioRead(this)) {
            openInbox()
            return
        }
        findViewById<View?>(R.id.v2_back)?.setOnClickListener { finish() }
        findViewById<View>(R.id.v2_allow_scan).setOnClickListener {
            TelnetiaRuntimePermissionFirewall.requestAudioRead(this)
        }
    }

    @Suppress("DEPRECATION")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != TelnetiaRuntimePermissionFirewall.REQ_AUDIO_READ) return
        if (TelnetiaRuntimePermissionFirewall.hasAudioRead(this)) {
            // The periodic library rescan is only scheduled while access exists, so it starts now;
            // best-effort, as at boot, so a scheduling failure never keeps the user from the inbox.
            runCatching { AudioScannerWorker.schedulePeriodic(applicationContext) }
            openInbox()
        } else {
            Toast.makeText(this, "Music and audio permission is required to scan recordings.", Toast.LENGTH_LONG).show()
        }
    }

    private fun openInbox() {
        startActivity(Intent(this, ScannedAudioInboxV725Activity::class.java).putExtra("telnetia_start_scan", startScan))
        finish()
    }
}
