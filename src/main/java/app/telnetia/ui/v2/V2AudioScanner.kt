/*
 * Scans the device's MediaStore audio collection, newest first, into V2AudioItem objects and
 * replaces the shared V2AudioRepository list with them. scan() checks a 2.5 s reuse window and
 * read permission, then queries the cursor. It carries per-item processing state over from the
 * previous list, fills in finished transcripts from the local transcript database, and records
 * every seen file in the scan ledger. Each non-cached outcome sets lastResultText and
 * lastItemCount and appends a block to a debug log in Downloads. It also reports the outcome to
 * TelnetiaScanRefreshBus as started, then completed or failed.
 */
package app.telnetia.ui.v2

import android.Manifest
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log

import app.telnetia.TelnetiaApplication
import app.telnetia.audio.AudioLibraryItem
import app.telnetia.audio.AudioScanLedger
import app.telnetia.data.Transcript
import app.telnetia.permissions.TelnetiaRuntimePermissionFirewall
import app.telnetia.scan.TelnetiaScanRefreshBus

import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.runBlocking

object V2AudioScanner {
    private const val TAG = "V2AudioScanner"
    /**
     * Shared formatter behind formatTimeRelative's today, yesterday and older labels.
     */
    private val DAY_FMT = SimpleDateFormat("MMM d, HH:mm", Locale.getDefault())

    /**
     * Set before the permission check, so a scan that fails also opens the 2500 ms reuse window,
     * though reuse also needs a non-empty repository.
     */
    @Volatile
    private var lastScanMs = 0L

    /**
     * Status text for display, prefixed ✓ for success, ⚠ for an empty or null-cursor result and ✗
     * for a failure; only scan writes it.
     */
    @Volatile
    var lastResultText: String = "no scan yet"
        private set

    /**
     * Stays -1 after a permission or exception failure, becomes 0 after a null cursor, otherwise
     * holds the kept item count.
     */
    @Volatile
    var lastItemCount: Int = -1
        private set

    /**
     * When ok is false, items is 0 and errorMessage holds the same text written to the debug log.
     */
    data class ScanResult(val ok: Boolean, val items: Int, val errorMessage: String? = null)

    /**
     * Gives Java callers a scan(ctx) overload that uses the default cap of 900 kept items.
     */
    @JvmOverloads
    fun scan(ctx: Context, maxResults: Int = 900): ScanResult {
        val nowInitial = System.currentTimeMillis()
        /**
         * Example: with 12 items in the repository, a call 2000 ms after the last one returns ok
         * with 12 and runs no query. This path sends no refresh-bus events and writes no debug
         * log.
         */
        if (nowInitial - lastScanMs < 2500 && V2AudioRepository.audioItems.isNotEmpty()) {
            lastResultText = "✓ ${V2AudioRepository.audioItems.size} items (cached)"
            lastItemCount = V2AudioRepository.audioItems.size
            V2AudioInboxDiskCache.protectRepositoryAfterScan(ctx, "v10_13_scanner_final_protect")
            return ScanResult(true, V2AudioRepository.audioItems.size)
        }
        lastScanMs = nowInitial

        TelnetiaScanRefreshBus.markScanStarted(ctx)

        /**
         * Used only in the message text; the actual check is hasAudioRead.
         */
        val perm = if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_AUDIO else Manifest.permission.READ_EXTERNAL_STORAGE
        if (!TelnetiaRuntimePermissionFirewall.hasAudioRead(ctx)) {
            val msg = "no $perm permission"
            lastResultText = "✗ $msg"
            lastItemCount = -1
            writeDebug(ctx, msg, emptyList())
            TelnetiaScanRefreshBus.markScanFailed(ctx, msg)
            return ScanResult(false, 0, msg)
        }

        val out = ArrayList<V2AudioItem>()
        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.DATE_ADDED,
            MediaStore.Audio.Media.DURATION
        )
        val sortOrder = "${MediaStore.Audio.Media.DATE_ADDED} DESC"
        val now = System.currentTimeMillis()
        val sampleNames = ArrayList<String>()
        /**
         * One ledger entry per kept row, keyed "audio:<id>" to match the item ids.
         */
        val seen = ArrayList<AudioLibraryItem.LedgerEntry>()
        var rowsQueried = 0

        try {
            ctx.contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, sortOrder
            )?.use { c ->
                val iId       = c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
                val iName     = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)
                val iData     = c.getColumnIndex(MediaStore.Audio.Media.DATA)
                val iSize     = c.getColumnIndex(MediaStore.Audio.Media.SIZE)
                val iAdded    = c.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED)
                val iDuration = c.getColumnIndex(MediaStore.Audio.Media.DURATION)
                while (c.moveToNext() && out.size < maxResults) {
                    rowsQueried++
                    val id = c.getLong(iId)
                    // Rows without a name are counted in rowsQueried but produce no item and no
                    // ledger entry.
                    val name = c.getString(iName) ?: continue
                    val path = if (iData >= 0) c.getString(iData) ?: "" else ""
                    val size = if (iSize >= 0) c.getLong(iSize) else 0L
                    // DATE_ADDED is in seconds, so the fallback converts now to seconds to keep
                    // the later added * 1000 in milliseconds.
                    val added = if (iAdded >= 0) c.getLong(iAdded) else now / 1000
                    var durMs = if (iDuration >= 0) c.getLong(iDuration) else 0L
                    // Fallback to MediaMetadataRetriever if DURATION is 0
                    if (durMs <= 0L && path.isNotEmpty()) {
                        durMs = readDurationViaMetadata(path)
                    }
                    // This URI fallback also covers rows with no file path, since it needs only
                    // the media id.
                    if (durMs <= 0L) durMs = readDurationViaMetadataUri(ctx, id)
                    if (sampleNames.size < 5) sampleNames.add(name)
                    seen.add(AudioLibraryItem.LedgerEntry("audio:$id", size, added, AudioLibraryItem.Status.NEW, now))
                    // Duration is floored at 1 s. Credits are 30-second chunks rounded up: 61 s
                    // gives (61 + 29) / 30 = 3, and an unknown duration gives 1.
                    val durSec = (durMs / 1000L).toInt().coerceAtLeast(1)
                    val chunks = ((durSec + 29) / 30).coerceAtLeast(1)
                    out.add(V2AudioItem(
                        id = "audio:$id",
                        name = name,
                        path = path.ifEmpty { "content://media/external/audio/media/$id" },
                        timeLabel = formatTimeRelative(added * 1000, now),
                        durationLabel = formatDuration(durSec),
                        durationSeconds = durSec,
                        sizeLabel = formatSize(size),
                        credits = chunks,
                        contentUri = "content://media/external/audio/media/$id",
                        // A file the list did not hold is new; copyRuntimeState below gives a
                        // known file its own status back.
                        status = V2AudioStatus.NEW
                    ))
                }
            } ?: run {
                // The return here exits scan itself, so the repository and ledger stay unchanged.
                val msg = "query returned null cursor"
                lastResultText = "⚠ $msg"
                lastItemCount = 0
                writeDebug(ctx, msg, sampleNames)
                TelnetiaScanRefreshBus.markScanFailed(ctx, msg)
                return ScanResult(false, 0, msg)
            }
        } catch (se: SecurityException) {
            // Caught ahead of the generic handler so the message names the permission failure;
            // both paths leave the repository and ledger untouched.
            val msg = "SecurityException: ${se.message}"
            lastResultText = "✗ $msg"; lastItemCount = -1
            writeDebug(ctx, msg, sampleNames)
            TelnetiaScanRefreshBus.markScanFailed(ctx, msg)
            return ScanResult(false, 0, msg)
        } catch (e: Exception) {
            val msg = "scan exception: ${e.javaClass.simpleName}: ${e.message}"
            lastResultText = "✗ $msg"; lastItemCount = -1
            writeDebug(ctx, msg, sampleNames)
            TelnetiaScanRefreshBus.markScanFailed(ctx, msg)
            return ScanResult(false, 0, msg)
        }

        /**
         * Items whose id was already listed take the old runtime state; items not found keep the
         * NEW status set above.
         */
        val merged = V2AudioRepository.audioItems.associateBy { it.id }
        out.forEach { fresh -> merged[fresh.id]?.let { copyRuntimeState(it, fresh) } }
        /**
         * Runs after the state copy, so items already completed with transcript data skip the
         * database lookup.
         */
        hydrateProcessedFromLocalHistory(ctx, out)
        /**
         * An empty result keeps the previous repository list. The ledger below is still committed,
         * which marks every earlier entry MISSING.
         */
        if (out.isNotEmpty()) {
            // Locks on the list object itself while the disk cache replaces its contents.
            synchronized(V2AudioRepository.audioItems) {
                V2AudioInboxDiskCache.replaceRepositoryFromScan(ctx, out, "v10_13_scanner_replace")
            }
        }
        commitLedger(ctx, seen)
        /**
         * For example "queried=40 kept=38 (sample: a.m4a,b.mp3,c.wav)"; at most three of the five
         * sampled names appear.
         */
        val msg = "queried=$rowsQueried kept=${out.size} (sample: ${sampleNames.take(3).joinToString(",")})"
        lastResultText = if (out.isEmpty()) "⚠ scan found 0 (queried $rowsQueried rows)" else "✓ ${out.size} items"
        lastItemCount = out.size
        writeDebug(ctx, msg, sampleNames)
        Log.i(TAG, msg)
        TelnetiaScanRefreshBus.markScanCompleted(ctx, out.size)
        return ScanResult(true, out.size)
    }

    /**
     * Records this scan in the audio scan ledger, the list of every file the scanner has seen that
     * the background rescan counts new audio from. Files seen before keep their status (for example
     * IGNORED), a file that comes back after MISSING is NEW again, and files gone since the last
     * scan stay listed as MISSING, so a deleted file never offsets a new one in that count.
     */
    private fun commitLedger(ctx: Context, seen: List<AudioLibraryItem.LedgerEntry>) {
        runCatching {
            // Example: previous A IGNORED, B MISSING, C NEW and seen A, B, D commit A IGNORED, B
            // NEW, D NEW and C MISSING. Any failure leaves the stored ledger as it was and only
            // logs.
            val previous = AudioScanLedger.read(ctx).associateBy { it.stableKey }
            val seenKeys = seen.map { it.stableKey }.toSet()
            val current = seen.map { entry ->
                previous[entry.stableKey]?.takeIf { it.status != AudioLibraryItem.Status.MISSING }?.let { entry.copy(status = it.status) } ?: entry
            }
            val gone = previous.values.filter { it.stableKey !in seenKeys }.map { it.copy(status = AudioLibraryItem.Status.MISSING) }
            AudioScanLedger.commit(ctx, current + gone)
        }.onFailure { Log.w(TAG, "scan ledger not updated: ${it.message}") }
    }

    /**
     * Copies processing and transcript state only; name, path, size, duration and time labels stay
     * as read from the fresh MediaStore row.
     */
    private fun copyRuntimeState(old: V2AudioItem, fresh: V2AudioItem) {
        fresh.status = old.status
        fresh.progress = old.progress
        fresh.transcriptId = old.transcriptId
        fresh.serverTranscriptId = old.serverTranscriptId
        fresh.transcriptText = old.transcriptText
        fresh.summaryText = old.summaryText
        fresh.keyPointsText = old.keyPointsText
        fresh.decisionsText = old.decisionsText
        fresh.nextStepsText = old.nextStepsText
        fresh.followupText = old.followupText
        fresh.coachText = old.coachText
        fresh.dealText = old.dealText
        fresh.speakerText = old.speakerText
        fresh.lastError = old.lastError
        fresh.processedAt = old.processedAt
        fresh.synced = old.synced
        fresh.jobId = old.jobId
        fresh.serverCandidateId = old.serverCandidateId
    }

    private fun hydrateProcessedFromLocalHistory(ctx: Context, scanned: List<V2AudioItem>) {
        // A context whose application is not TelnetiaApplication skips hydration without a log
        // line.
        val app = ctx.applicationContext as? TelnetiaApplication ?: return
        runCatching {
            // Blocks the calling thread until every item's lookup has run, one query per item in
            // turn.
            runBlocking {
                val dao = app.database.transcripts()
                for (item in scanned) {
                    if (item.status == V2AudioStatus.COMPLETED &&
                        (item.transcriptText.isNotBlank() || item.transcriptId != null || item.serverTranscriptId != null)
                    ) continue
                    // Lookup key is the content URI, which scan always sets, together with the
                    // display name; no match leaves the item unchanged.
                    val tx = dao.findLatestForSource(item.contentUri ?: item.path, item.name) ?: continue
                    // A found transcript with blank text is ignored, so the item keeps its current
                    // status.
                    if (tx.transcriptText.isNotBlank()) applyTranscript(item, tx)
                }
            }
        }.onFailure { Log.w(TAG, "history hydrate skipped: ${it.message}") }
    }

    /**
     * Marks the item finished from a stored transcript; a null summary becomes an empty string.
     * Key points, decisions and the other text fields keep their current values.
     */
    private fun applyTranscript(item: V2AudioItem, tx: Transcript) {
        item.status = V2AudioStatus.COMPLETED
        item.progress = 100
        item.transcriptId = tx.id
        item.serverTranscriptId = tx.serverId
        item.transcriptText = tx.transcriptText
        item.summaryText = tx.summaryText ?: ""
        item.processedAt = tx.createdAt
        item.synced = tx.synced
        item.lastError = null
    }

    /** Writes a diagnostic line to Downloads so we can see what scan saw. */
    private fun writeDebug(ctx: Context, result: String, sampleNames: List<String>) {
        runCatching {
            // Appends to a fixed file in the public Downloads directory, creating the directory if
            // needed; any failure is only logged.
            val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "")
            if (!dir.exists()) dir.mkdirs()
            val f = File(dir, "telnetia_scan_debug.log")
            val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
            val sdk = Build.VERSION.SDK_INT
            val perm = if (sdk >= 33) "READ_MEDIA_AUDIO" else "READ_EXTERNAL_STORAGE"
            // Re-checked at write time, so the line shows the permission state as the log is
            // written.
            val granted = TelnetiaRuntimePermissionFirewall.hasAudioRead(ctx)
            FileWriter(f, true).use { fw ->
                fw.append("[$ts] SDK=$sdk perm=$perm granted=$granted\n")
                fw.append("           result: $result\n")
                if (sampleNames.isNotEmpty()) fw.append("           samples: ${sampleNames.joinToString(" | ")}\n")
                // On failure paths this is the unchanged repository size; on success it is the
                // size after replacement.
                fw.append("           audioItems.size after: ${V2AudioRepository.audioItems.size}\n\n")
            }
        }.onFailure { Log.w(TAG, "writeDebug failed: ${it.message}") }
    }

    /** Read duration via MediaMetadataRetriever reading the file path directly */
    private fun readDurationViaMetadata(path: String): Long = runCatching {
        val mmr = android.media.MediaMetadataRetriever()
        // The finally block releases the retriever even when setDataSource throws; runCatching
        // then turns the exception into 0.
        val dur = try {
            mmr.setDataSource(path)
            mmr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION)
        } finally {
            mmr.release()
        }
        // The duration metadata is text in milliseconds; a missing or non-numeric value gives 0,
        // which the caller treats as unknown.
        dur?.toLongOrNull() ?: 0L
    }.getOrDefault(0L)

    /** Read duration via MediaMetadataRetriever reading via content:// URI */
    private fun readDurationViaMetadataUri(ctx: Context, mediaId: Long): Long = runCatching {
        val uri = android.content.ContentUris.withAppendedId(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mediaId
        )
        val mmr = android.media.MediaMetadataRetriever()
        val dur = try {
            mmr.setDataSource(ctx, uri)
            mmr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION)
        } finally {
            mmr.release()
        }
        dur?.toLongOrNull() ?: 0L
    }.getOrDefault(0L)

    // ─── Formatters ─────────────────────────────────────────────────────────
    private fun formatDuration(s: Int): String {
        // Example: 3725 s gives "1h 2m" with seconds dropped, 125 s gives "2m 05s" and 9 s gives
        // "0m 09s".
        val h = s / 3600; val m = (s % 3600) / 60; val sec = s % 60
        return when {
            h > 0 -> "${h}h ${m}m"
            m > 0 -> String.format("${m}m %02ds", sec)
            else  -> String.format("0m %02ds", sec)
        }
    }
    private fun formatSize(b: Long): String {
        // Zero or unknown sizes show a dash. Units step by 1024: 500000 bytes gives "488 KB" and
        // 5000000 bytes gives "4.8 MB".
        if (b <= 0) return "—"
        val kb = b / 1024.0; if (kb < 1024) return String.format("%.0f KB", kb)
        val mb = kb / 1024.0; if (mb < 1024) return String.format("%.1f MB", mb)
        return String.format("%.2f GB", mb / 1024.0)
    }
    private fun formatTimeRelative(then: Long, now: Long): String {
        // Labels depend on elapsed milliseconds, not calendar days. For example, something added
        // 30 hours ago is "Yesterday", and a negative difference falls into "Today".
        val diff = now - then
        return when {
            diff < 24 * 3600_000L -> {
                // Keeps only the text after the first ", " of DAY_FMT's output, which is the HH:mm
                // part.
                val s = DAY_FMT.format(Date(then)); "Today, ${s.substringAfter(", ")}"
            }
            diff < 2 * 24 * 3600_000L -> {
                val s = DAY_FMT.format(Date(then)); "Yesterday, ${s.substringAfter(", ")}"
            }
            // Between two and seven days old, the label shows the weekday and time; anything older
            // uses DAY_FMT's month, day and time.
            diff < 7 * 24 * 3600_000L -> SimpleDateFormat("EEE, HH:mm", Locale.getDefault()).format(Date(then))
            else -> DAY_FMT.format(Date(then))
        }
    }
}
