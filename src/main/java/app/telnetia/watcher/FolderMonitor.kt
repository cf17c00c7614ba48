/*
 * Reports finished audio files in one watched folder to a callback. Each event goes through early
 * returns: its extension must be in PreferencesManager.AUDIO_EXTS, it must carry CLOSE_WRITE or
 * MOVED_TO, and the file must still exist with at least 1000 bytes before onNewFile gets the full
 * path.
 */
package app.telnetia.watcher

import android.os.FileObserver
import android.util.Log

import app.telnetia.data.PreferencesManager

import java.io.File

/**
 * Watches a folder for new audio files using FileObserver.
 * Triggers onNewFile callback when a complete audio file appears.
 */
class FolderMonitor(
    private val folderPath: String,
    private val onNewFile: (String) -> Unit
) : FileObserver(
    File(folderPath),
    CREATE or CLOSE_WRITE or MOVED_TO  // mask=256|8|128 = 392
) {
    override fun onEvent(event: Int, path: String?) {
        if (path == null) return

        // The event path is relative to the watched folder, so "rec.MP3" in "/sdcard/x" becomes
        // "/sdcard/x/rec.MP3" with extension "mp3".
        val fullPath = "$folderPath/$path"
        val file = File(fullPath)
        val ext = file.extension.lowercase()

        Log.d("FolderMonitor", "Event=$event path=$fullPath ext=$ext exists=${file.exists()} size=${if (file.exists()) file.length() else -1L}")

        if (ext !in PreferencesManager.AUDIO_EXTS) {
            Log.d("FolderMonitor", "Skip: bad extension '$ext'")
            return
        }
        // Only CLOSE_WRITE or MOVED_TO mean the file is complete.
        if ((event and CLOSE_WRITE) == 0 && (event and MOVED_TO) == 0) {
            Log.d("FolderMonitor", "Skip: CREATE-only event, waiting for CLOSE_WRITE")
            return
        }

        if (!file.exists()) {
            Log.w("FolderMonitor", "File vanished before processing: $fullPath")
            return
        }

        val size = file.length()
        // A 999-byte file is dropped here, while a 1000-byte file passes.
        if (size < 1000L) {
            Log.w("FolderMonitor", "File too small: $fullPath (${size} bytes)")
            return
        }

        Log.i("FolderMonitor", "✓ New audio file: $fullPath (${size} bytes, event=$event)")
        // The callback runs on the FileObserver event thread, not the main thread.
        onNewFile(fullPath)
    }
}
