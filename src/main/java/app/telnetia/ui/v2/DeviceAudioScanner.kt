/*
 * Finds audio on the device through MediaStore and turns each row into a V2AudioItem with
 * display-ready labels. scan checks permission, lists the storage volumes and calls queryOneVolume
 * once per volume, which appends into one shared list until the limit is reached, then stores
 * counters in lastStats and reports start, failure or completion to TelnetiaScanRefreshBus. Rows
 * whose file is gone are dropped, and a missing duration is recovered by readDurationMs or else
 * estimated from the file size. triggerMediaStoreReindex separately asks the media scanner to
 * index audio in fixed folders; scan never calls it, so callers choose whether it runs first.
 */
package app.telnetia.ui.v2

import android.content.ContentUris
import android.content.Context
import android.media.MediaMetadataRetriever
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import app.telnetia.permissions.TelnetiaRuntimePermissionFirewall
import app.telnetia.scan.TelnetiaScanRefreshBus
import app.telnetia.util.SilentCatch
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Scans the device for audio files (recordings + local music) and
 * returns a list of [V2AudioItem] ready to display.
 *
 * Hardened against:
 *   • Missing DURATION metadata — falls back to MediaMetadataRetriever,
 *     then to an estimate from the file size rather than dropping the row
 *   • Missing _DATA path (some vendor volumes) — works off _ID URIs
 *   • File-not-exists drift between query and use — dropped and counted
 *
 * Also triggers MediaScannerConnection.scanFile() for any known
 * recording folders that exist on disk.
 */
object DeviceAudioScanner {

    private const val TAG = "DeviceAudioScanner"

    /** Aggregate stats from the most recent scan. */
    data class ScanStats(
        val rows: Int,
        val accepted: Int,
        val droppedNoFile: Int,
        val durationRecovered: Int,
        val volumesScanned: Int,
        val apiLevel: Int,
        val errorMsg: String? = null,
    )
    /**
     * Replaced by scan on the no-permission path and at the end of a scan; the pre-API-29
     * permission recheck inside the volume loop returns before either point and leaves the
     * previous value in place.
     */
    var lastStats: ScanStats? = null
        private set

    /** Folder names typical of recording apps. */
    private val RECORDING_FOLDER_HINTS = listOf(
        "Recordings", "Recorder", "VoiceRecorder", "Voice Recorder",
        "MIUIRecorder", "CallRecordings", "Call Recordings", "VoiceMemos",
        "Voice Memos", "AudioRecorder", "Audio", "Music", "Recorder",
        "Sounds"
    )

    /** Known recording folders scanned by [triggerMediaStoreReindex]. */
    private val RECORDING_DIRS = listOf(
        "/storage/emulated/0/Recordings",
        "/storage/emulated/0/Recordings/Call",
        "/storage/emulated/0/Recordings/Call recordings",
        "/storage/emulated/0/Recorder",
        "/storage/emulated/0/Voice Recorder",
        "/storage/emulated/0/Voice Recordings",
        "/storage/emulated/0/Call Recordings",
        "/storage/emulated/0/Music/Recordings",
        "/storage/emulated/0/MIUI/sound_recorder",
        "/storage/emulated/0/MIUI/sound_recorder/call_rec",
        "/storage/emulated/0/telnetia_recordings",
        "/storage/emulated/0/Sonorix",
        "/storage/emulated/0/Android/media/com.android.dialer/CallRecordings"
    )

    /** Returns true if the app has read-audio permission for the
     *  current API level. */
    fun hasPermission(context: Context): Boolean =
        TelnetiaRuntimePermissionFirewall.hasAudioRead(context)

    /** The permission the UI should request. Differs API 33+ vs older. */
    fun requiredPermission(): String =
        if (Build.VERSION.SDK_INT >= 33)
            /**
             * From API 33 audio access is granted by this media permission; older levels use
             * general external storage read.
             */
            android.Manifest.permission.READ_MEDIA_AUDIO
        else
            android.Manifest.permission.READ_EXTERNAL_STORAGE

    /**
     * Best-effort trigger of MediaScannerConnection over known
     * recording folders.
     */
    fun triggerMediaStoreReindex(context: Context) {
        // Absolute paths of candidate files gathered from every folder in RECORDING_DIRS, passed
        // to the scanner in one call.
        val paths = mutableListOf<String>()
        // matches() tests the whole name, so "talk.M4A" passes through IGNORE_CASE while
        // "talk.m4a.bak" fails.
        val audioExt = Regex(".*\\.(mp3|m4a|amr|3gp|wav|ogg|opus|aac|flac)$",
            RegexOption.IGNORE_CASE)
        // Each folder runs in its own runCatching, so an unreadable folder is logged and the loop
        // moves on to the next one.
        for (dir in RECORDING_DIRS) {
            runCatching {
                val d = File(dir)
                if (!d.exists() || !d.isDirectory) return@runCatching
                // listFiles() looks only at the folder's direct children and returns null when the
                // folder cannot be listed, which skips it; files of 30,000 bytes or less are
                // ignored.
                d.listFiles()?.forEach { f ->
                    if (f.isFile && f.length() > 30_000 && audioExt.matches(f.name)) {
                        paths.add(f.absolutePath)
                    }
                }
            }.onFailure { Log.w(TAG, "reindex skip $dir: ${it.message}") }
        }
        // With no paths there is nothing to submit, and the scanner is not called at all.
        if (paths.isEmpty()) {
            Log.i(TAG, "MediaStore reindex: no enumerable audio in known "
                 + "dirs (likely scoped-storage-restricted)")
            return
        }
        runCatching {
            // scanFile runs asynchronously; the lambda logs each path with the URI it was given,
            // and may run after this method has returned.
            MediaScannerConnection.scanFile(
                context, paths.toTypedArray(), null
            ) { scannedPath, uri ->
                Log.d(TAG, "indexed $scannedPath -> $uri")
            }
            // This count is the number of files submitted, not the number already indexed.
            Log.i(TAG, "MediaStore reindex: triggered scan for ${paths.size} files")
        }.onFailure { Log.e(TAG, "MediaScannerConnection failed", it) }
    }

    /**
     * Scan storage for audio files, newest first where the provider
     * accepts the sort order. Empty list if no permission or no
     * recognisable audio on the device.
     */
    fun scan(context: Context, limit: Int = 180): List<V2AudioItem> {
        // The bus is told a scan began before the permission check, so each start is followed by
        // either markScanFailed or markScanCompleted, except for the early return in the volume
        // loop.
        TelnetiaScanRefreshBus.markScanStarted(context)
        val apiLevel = Build.VERSION.SDK_INT
        if (!hasPermission(context)) {
            // All counters are zero here and volumesScanned is 0, so the UI can tell a permission
            // failure apart from an empty device.
            lastStats = ScanStats(0, 0, 0, 0, 0, apiLevel, errorMsg = "no permission")
            Log.w(TAG, "audio permission not granted")
            TelnetiaScanRefreshBus.markScanFailed(context, "audio permission not granted")
            return emptyList()
        }

        val items = mutableListOf<V2AudioItem>()
        var rows          = 0
        var droppedNoFile = 0
        var recovered     = 0
        var volumesScanned = 0
        var lastError: String? = null

        // Enumerate every MediaStore volume — API 29+ exposes a list,
        // older devices get just EXTERNAL_CONTENT_URI.
        val volumes: List<String> = runCatching {
            if (apiLevel >= 29) {
                android.provider.MediaStore.getExternalVolumeNames(context).toList().ifEmpty {
                    listOf("external")
                }
            } else listOf("external")
        }.getOrElse { listOf("external") }

        for (volume in volumes) {
            // items is shared across volumes, so the limit is a total: with limit 180 and 180 rows
            // taken from the first volume, later volumes are not queried.
            if (items.size >= limit) break
            runCatching {
                val collection: Uri = if (apiLevel >= 29)
                    MediaStore.Audio.Media.getContentUri(volume)
                else {
                    // runCatching is inline, so this return exits scan itself with an empty list
                    // instead of only ending this volume.
                    if (!TelnetiaRuntimePermissionFirewall.hasAudioRead(context)) {
                        TelnetiaScanRefreshBus.markScanFailed(context, "audio permission not granted")
                        return emptyList()
                    }
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                }

                // queryOneVolume appends accepted rows straight into items and returns only
                // counters.
                val perVolume = queryOneVolume(
                    context     = context,
                    collection  = collection,
                    limit       = limit,
                    items       = items
                )
                // Indices follow queryOneVolume's return order: 0 rows read, 1 dropped for a
                // missing file, 2 durations recovered.
                rows += perVolume[0]
                droppedNoFile += perVolume[1]
                recovered += perVolume[2]
                // Counted only when queryOneVolume returned normally; a volume whose query came
                // back null still counts here.
                volumesScanned++
            }.onFailure { t ->
                // Errors from several volumes are joined with "; ".
                val error = "${t.javaClass.simpleName}: ${(t.message ?: "").take(80)}"
                // Each message is cut to 80 characters, so two failures give for example
                // "SecurityException: …; IllegalStateException: …".
                lastError = lastError?.let { "$it; $error" } ?: error
                Log.e(TAG, "volume '$volume' scan failed", t)
            }
        }

        lastStats = ScanStats(
            rows              = rows,
            accepted          = items.size,
            droppedNoFile     = droppedNoFile,
            durationRecovered = recovered,
            volumesScanned    = volumesScanned,
            apiLevel          = apiLevel,
            errorMsg          = lastError
        )
        Log.i(TAG, "scan complete - api=$apiLevel volumes=$volumesScanned rows=$rows " +
             "accepted=${items.size} dropped_no_file=$droppedNoFile " +
             "recovered=$recovered err=$lastError")
        // Reports the number of accepted items, after lastStats has been written.
        TelnetiaScanRefreshBus.markScanCompleted(context, items.size)
        return items
    }

    /** Query one MediaStore volume. Returns [rows, droppedNoFile, recovered]. */
    private fun queryOneVolume(
        context: Context,
        collection: Uri,
        limit: Int,
        items: MutableList<V2AudioItem>
    ): IntArray {
        // DATA may be empty or null on some volumes; the code below uses _ID for identity and the
        // item URI, and DATA only for the file check, the folder label and a second duration
        // attempt.
        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.DATE_ADDED
        )
        val selection: String? = null
        // DATE_ADDED DESC puts the newest first; if the provider rejects it, the unsorted retry
        // keeps provider order.
        val sortOrder = "${MediaStore.Audio.Media.DATE_ADDED} DESC"

        // Two-pass query: try with sortOrder first, fall back to an
        // unsorted query if that fails.
        val cursor = runCatching {
            // A query that throws goes to the unsorted retry; a query that returns null skips the
            // retry and reaches the zero result below.
            context.contentResolver.query(collection, projection, selection, null, sortOrder)
        }.getOrElse { e ->
            Log.w(TAG, "sorted query failed for $collection: ${e.message}; retrying unsorted")
            runCatching {
                context.contentResolver.query(collection, projection, selection, null, null)
            }.getOrElse { e2 ->
                Log.e(TAG, "unsorted query also failed for $collection", e2)
                null
            }
        } ?: return intArrayOf(0, 0, 0)

        var rows          = 0
        var droppedNoFile = 0
        var recovered     = 0

        // use closes the cursor on every exit, including the early return below.
        cursor.use { c ->
            val idCol       = c.getColumnIndex(MediaStore.Audio.Media._ID)
            // getColumnIndex returns -1 for a missing column; each such column gets a fallback
            // when the row is read.
            val nameCol     = c.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME)
            val dataCol     = c.getColumnIndex(MediaStore.Audio.Media.DATA)
            val durationCol = c.getColumnIndex(MediaStore.Audio.Media.DURATION)
            val sizeCol     = c.getColumnIndex(MediaStore.Audio.Media.SIZE)
            val dateCol     = c.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED)

            // Without _ID no item URI or id can be built, so the whole volume is skipped.
            if (idCol < 0) {
                Log.e(TAG, "no _ID column in cursor for $collection — skipping volume")
                return intArrayOf(0, 0, 0)
            }

            // moveToNext runs before the limit test, so the row that would exceed the limit is
            // neither counted in rows nor read.
            while (c.moveToNext() && items.size < limit) {
                rows++
                runCatching {
                    // A throw anywhere in this block skips only this row; rows has already been
                    // incremented for it.
                    val mediaId   = c.getLong(idCol)
                    val name      = if (nameCol >= 0) c.getString(nameCol) ?: "Audio_$mediaId" else "Audio_$mediaId"
                    // A null DATA becomes an empty string, which turns off the existence check and
                    // makes the folder label "MediaStore".
                    var filePath  = if (dataCol >= 0) c.getString(dataCol).orEmpty() else ""
                    var durationMs= if (durationCol >= 0) c.getLong(durationCol) else 0L
                    val sizeBytes = if (sizeCol >= 0) c.getLong(sizeCol) else 0L
                    val dateSec   = if (dateCol >= 0) c.getLong(dateCol) else 0L

                    // File-existence drift check — drop rows whose DATA
                    // points at a moved or deleted file.
                    if (filePath.isNotBlank() && runCatching { File(filePath).exists() }.getOrDefault(true) == false) {
                        droppedNoFile++
                        return@runCatching
                    }

                    // Recover missing duration via MediaMetadataRetriever.
                    if (durationMs <= 0) {
                        // Builds a content URI such as ".../audio/media/42" from the volume
                        // collection and _ID.
                        val itemUri = ContentUris.withAppendedId(collection, mediaId)
                        val recoveredMs = readDurationMs(context, itemUri, filePath)
                        if (recoveredMs > 0) {
                            durationMs = recoveredMs
                            recovered++
                        }
                    }

                    // Integer division truncates: 125,400 ms becomes 125 s, and 999 ms becomes 0
                    // s.
                    val durSec = if (durationMs > 0) (durationMs / 1000).toInt()
                                 else estimateDurFromSize(sizeBytes)

                    val folder = if (filePath.isNotBlank())
                        // "/storage/emulated/0/Recordings/a.m4a" becomes
                        // "/storage/emulated/0/Recordings"; a path with no '/' gives "".
                        filePath.substringBeforeLast('/', "")
                    else "MediaStore"

                    items.add(
                        V2AudioItem(
                            id          = mediaId.toString(),
                            name        = name,
                            path        = folder,
                            timeLabel   = formatRelative(dateSec * 1000L),
                            durationLabel = formatDuration(durSec),
                            durationSeconds = durSec,
                            sizeLabel   = formatSize(sizeBytes),
                            credits     = estimateCredits(durSec),
                            status      = V2AudioStatus.NEW
                        )
                    )
                }.onFailure { e ->
                    Log.w(TAG, "row $rows skipped: ${e.message}")
                }
            }
        }
        // Same index order that scan reads back.
        return intArrayOf(rows, droppedNoFile, recovered)
    }

    /** MediaMetadataRetriever fallback when MediaStore reports no duration. */
    private fun readDurationMs(context: Context, uri: Uri, dataPath: String): Long {
        // Tries the content URI first, then the raw path only when the URI gave 0 and a path
        // exists; 0 means both attempts failed.
        return runCatching {
            val mmr = MediaMetadataRetriever()
            try {
                mmr.setDataSource(context, uri)
                mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    ?.toLongOrNull() ?: 0L
            } finally {
                // Release runs in finally so the retriever is freed even when setDataSource or
                // extraction throws.
                runCatching { mmr.release() }.onFailure { SilentCatch.record(it) }
            }
        }.onFailure { SilentCatch.record(it) }.getOrDefault(0L).let { ms ->
            if (ms > 0) ms
            else if (dataPath.isNotBlank())
                // Second attempt with a fresh retriever, read by file path instead of URI.
                runCatching {
                    val mmr = MediaMetadataRetriever()
                    try {
                        mmr.setDataSource(dataPath)
                        mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                            ?.toLongOrNull() ?: 0L
                    } finally { runCatching { mmr.release() }.onFailure { SilentCatch.record(it) } }
                }.onFailure { SilentCatch.record(it) }.getOrDefault(0L)
            else 0L
        }
    }

    /** Estimate duration in seconds from file size alone, assuming
     *  ~64 kbps audio; never less than 15 seconds. */
    private fun estimateDurFromSize(bytes: Long): Int = (bytes / 8_000L).toInt().coerceAtLeast(15)

    /**
     * Minutes and seconds below an hour, for example 65 gives "1m 05s"; 3725 gives "1h 2m 5s",
     * where seconds are not zero-padded.
     */
    private fun formatDuration(seconds: Int): String {
        val m = seconds / 60
        val s = seconds % 60
        return when {
            m >= 60 -> "${m/60}h ${m%60}m ${s}s"
            else    -> "${m}m ${"%02d".format(s)}s"
        }
    }

    /**
     * Thresholds use 1024: 1,572,864 bytes gives "1.5 MB", 2,048 gives "2 KB" and 500 gives "500
     * B"; format uses the default locale's decimal separator.
     */
    private fun formatSize(bytes: Long): String = when {
        bytes >= 1024 * 1024 -> "%.1f MB".format(bytes / 1024.0 / 1024.0)
        bytes >= 1024        -> "%.0f KB".format(bytes / 1024.0)
        else                -> "$bytes B"
    }

    /**
     * Buckets are based on elapsed time, not on calendar days, so something added 20 hours ago is
     * shown as "Today" even if it was yesterday's date; a future time gives a negative diff and
     * shows as "Just now".
     */
    private fun formatRelative(epochMs: Long): String {
        val now     = System.currentTimeMillis()
        val diffMs  = now - epochMs
        val dayMs   = 24 * 60 * 60 * 1000L
        return when {
            diffMs < 60 * 60 * 1000L -> "Just now"
            diffMs < dayMs           -> "Today, " + SimpleDateFormat("hh:mm a", Locale.getDefault()).format(Date(epochMs))
            diffMs < 2 * dayMs       -> "Yesterday, " + SimpleDateFormat("hh:mm a", Locale.getDefault()).format(Date(epochMs))
            diffMs < 7 * dayMs       -> SimpleDateFormat("EEE, hh:mm a", Locale.getDefault()).format(Date(epochMs))
            else                    -> SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(Date(epochMs))
        }
    }

    /**
     * Rounds up to whole minutes, then divides by 3 and floors, with a floor of 1: 400 s gives 7
     * minutes and 2 credits; 90 s gives 2 minutes, then 0, raised to 1.
     */
    private fun estimateCredits(durationSeconds: Int): Int = ((durationSeconds + 59) / 60 / 3).coerceAtLeast(1)
}
