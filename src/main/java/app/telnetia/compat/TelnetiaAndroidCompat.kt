/*
 * Maps the running Android version to the permission names and MediaStore locations the app uses
 * for audio and notifications. Callers get the list to request from requiredRuntimePermissions and
 * check single grants through isGranted, which passes each check to the permission firewall.
 * audioCollections and audioContentUri give the MediaStore URIs to query and to open one track.
 * Each version check reads Build.VERSION.SDK_INT on every call, and nothing is cached.
 */
package app.telnetia.compat

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore

import app.telnetia.permissions.TelnetiaRuntimePermissionFirewall

/**
 * Central Android compatibility layer.
 *
 * Target: Android 6.0 (API 23)+.
 */
object TelnetiaAndroidCompat {
    const val MIN_SUPPORTED_SDK: Int = 23

    fun sdk(): Int = Build.VERSION.SDK_INT

    /**
     * API 33 is Android 13: from there, audio reads use READ_MEDIA_AUDIO and notifications need a
     * runtime grant.
     */
    fun isAndroid13Plus(): Boolean = Build.VERSION.SDK_INT >= 33

    fun isAndroid10Plus(): Boolean = Build.VERSION.SDK_INT >= 29

    fun isRuntimePermissionDevice(): Boolean = true

    fun audioReadPermission(): String {
        return if (isAndroid13Plus()) {
            Manifest.permission.READ_MEDIA_AUDIO
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
    }

    fun notificationPermissionOrNull(): String? {
        return if (isAndroid13Plus()) Manifest.permission.POST_NOTIFICATIONS else null
    }

    /**
     * Example: on API 33 with the defaults this gives RECORD_AUDIO, READ_MEDIA_AUDIO and
     * POST_NOTIFICATIONS. On API 28 the notification entry is skipped because
     * notificationPermissionOrNull returns null, which leaves two. distinct drops any repeated
     * name.
     */
    fun requiredRuntimePermissions(includeMic: Boolean = true, includeNotifications: Boolean = true): List<String> {
        return buildList {
            if (includeMic) add(Manifest.permission.RECORD_AUDIO)
            add(audioReadPermission())
            if (includeNotifications) notificationPermissionOrNull()?.let { add(it) }
        }.distinct()
    }

    fun isGranted(context: Context, permission: String): Boolean {
        if (!isRuntimePermissionDevice()) return true
        return TelnetiaRuntimePermissionFirewall.hasPermission(context, permission)
    }

    fun hasAudioReadPermission(context: Context): Boolean = isGranted(context, audioReadPermission())

    fun hasNotificationPermission(context: Context): Boolean {
        // Below API 33 there is no notification permission to grant, so it counts as held.
        val permission = notificationPermissionOrNull() ?: return true
        return isGranted(context, permission)
    }

    fun audioCollections(context: Context): List<Uri> {
        // If the volume query throws, or it finds no volumes, the primary external collection is
        // used, so the list is never empty.
        return runCatching {
            if (isAndroid10Plus()) {
                // One audio collection per external volume, falling back to the primary one
                MediaStore.getExternalVolumeNames(context)
                    .map { MediaStore.Audio.Media.getContentUri(it) }
                    .ifEmpty { listOf(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI) }
            } else {
                @Suppress("DEPRECATION")
                listOf(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)
            }
        }.getOrElse {
            @Suppress("DEPRECATION")
            listOf(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)
        }
    }

    /**
     * The URI is always built on the primary external collection, whatever volume the id came
     * from.
     */
    fun audioContentUri(mediaId: Long): Uri {
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mediaId)
    }
}
