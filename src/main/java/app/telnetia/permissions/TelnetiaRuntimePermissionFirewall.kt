/*
 * Wraps ContextCompat and ActivityCompat checks for audio-file reading, microphone and
 * notification permissions. It uses READ_MEDIA_AUDIO on API 33 and above and READ_EXTERNAL_STORAGE
 * below. Each request method returns false without prompting when the permission is already held.
 * Otherwise it issues a request with its own default code and returns true, and the answer comes
 * back through the activity's permission callback. @JvmStatic lets Java callers use these as
 * static methods.
 */
package app.telnetia.permissions

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import app.telnetia.ui.v2.AudioScanPermissionV2Activity

import kotlin.jvm.JvmStatic

object TelnetiaRuntimePermissionFirewall {
    /**
     * The three codes differ so a callback can tell which request it is answering.
     */
    const val REQ_AUDIO_READ = 12101
    const val REQ_RECORD_AUDIO = 12102
    const val REQ_NOTIFICATIONS = 12103

    @JvmStatic
    fun audioReadPermission(): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_AUDIO
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
    }

    @JvmStatic
    fun hasPermission(context: Context, permission: String): Boolean {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    @JvmStatic
    fun hasAudioRead(context: Context): Boolean = hasPermission(context, audioReadPermission())

    @JvmStatic
    fun requestAudioRead(activity: Activity, requestCode: Int = REQ_AUDIO_READ): Boolean {
        if (hasAudioRead(activity)) return false
        ActivityCompat.requestPermissions(activity, arrayOf(audioReadPermission()), requestCode)
        return true
    }

    @JvmStatic
    fun requireAudioReadOrGate(activity: Activity, startScan: Boolean = true): Boolean {
        if (hasAudioRead(activity)) return true
        val intent = Intent(activity, AudioScanPermissionV2Activity::class.java)
        // The same startScan value is written under three extra keys, and "source" marks that the
        // launch came from here.
        intent.putExtra("telnetia_start_scan", startScan)
        intent.putExtra("start_scan", startScan)
        intent.putExtra("auto_scan", startScan)
        intent.putExtra("source", "permission_firewall")
        activity.startActivity(intent)
        return false
    }

    @JvmStatic
    fun hasRecordAudio(context: Context): Boolean = hasPermission(context, Manifest.permission.RECORD_AUDIO)

    @JvmStatic
    fun requestRecordAudio(activity: Activity, requestCode: Int = REQ_RECORD_AUDIO): Boolean {
        if (hasRecordAudio(activity)) return false
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.RECORD_AUDIO), requestCode)
        return true
    }

    @JvmStatic
    fun hasNotificationPermission(context: Context): Boolean {
        // Below API 33 there is no runtime notification permission, so it counts as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return hasPermission(context, Manifest.permission.POST_NOTIFICATIONS)
    }

    @JvmStatic
    fun requestNotifications(activity: Activity, requestCode: Int = REQ_NOTIFICATIONS): Boolean {
        // Below API 33 this returns false before naming POST_NOTIFICATIONS, which has no prompt
        // there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || hasNotificationPermission(activity)) return false
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), requestCode)
        return true
    }
}
