package app.telnetia.audio

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

import androidx.core.content.ContextCompat

/**
 * Manager for Telnetia's two audio-access paths:
 *  - Runtime permission (covers the whole device).
 *  - Persisted SAF folder URIs (explicit, user-picked subset).
 *
 * This object only OBSERVES state. Reading the persisted SAF grants is
 * wrapped so that any Throwable degrades to 0 / empty list.
 */
object AudioAccessManager {

    /** The runtime permission Telnetia needs for the audio scanner. */
    fun requiredRuntimePermission(): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 (TIRAMISU) onward, audio reads need READ_MEDIA_AUDIO; older releases use
            // the broader READ_EXTERNAL_STORAGE.
            Manifest.permission.READ_MEDIA_AUDIO
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }

    fun hasRuntimePermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            requiredRuntimePermission(),
        ) == PackageManager.PERMISSION_GRANTED
    }

    /** Count of SAF tree URIs that Telnetia still holds a READ grant on. */
    fun persistedSafFolderCount(context: Context): Int {
        return try {
            // Only grants that include READ count, so a write-only grant never makes a folder
            // usable.
            context.contentResolver.persistedUriPermissions.count { it.isReadPermission }
        } catch (_: Throwable) {
            // A failed query reads as no folders, leaving runtime permission as the only path
            // hasAnyAccess can see.
            0
        }
    }

    /** The actual persisted SAF tree URIs with READ grant. */
    fun persistedSafFolders(context: Context): List<Uri> {
        return try {
            context.contentResolver.persistedUriPermissions
                .filter { it.isReadPermission }
                .map { it.uri }
        } catch (_: Throwable) {
            emptyList()
        }
    }

    /** True when at least one access path is currently usable. */
    fun hasAnyAccess(context: Context): Boolean {
        // The grants are only queried when the runtime permission is missing.
        return hasRuntimePermission(context) || persistedSafFolderCount(context) > 0
    }

    /**
     * Human-readable one-liner describing the current access state.
     * Example: "Full access (runtime + 2 folder(s))"
     *          "SAF folders only (2)"
     *          "No access — setup required"
     */
    fun statusLabel(context: Context): String {
        return when {
            // Each count call re-queries the grants, so the number shown is read separately from
            // the check.
            hasRuntimePermission(context) && persistedSafFolderCount(context) > 0 ->
                "Full access (runtime + ${persistedSafFolderCount(context)} folder(s))"
            hasRuntimePermission(context) -> "Runtime permission granted"
            persistedSafFolderCount(context) > 0 -> "SAF folders only (${persistedSafFolderCount(context)})"
            else -> "No access — setup required"
        }
    }
}
