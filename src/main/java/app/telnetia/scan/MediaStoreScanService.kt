/*
 * Scans the device's MediaStore audio collection on the IO dispatcher, stores each audio-like item
 * as a ScannedAudio row through the database's DAO, and returns counts for the dashboard. scan
 * first reports a start to TelnetiaScanRefreshBus and checks the read-audio permission, then walks
 * the query cursor newest first. Each item is keyed by its MediaStore id and modification time. A
 * known key only gets its last-seen marker refreshed; an unknown key is inserted as a NEW row with
 * a cleaned-up title and a credit estimate. Missing-marking and the status totals run only when
 * the cursor loop ends without an exception; otherwise the partial counts come back with an error
 * code.
 */
package app.telnetia.scan

import android.content.Context
import android.provider.MediaStore
import android.util.Log
import app.telnetia.data.ScannedAudio
import app.telnetia.data.TelnetiaDatabase
import app.telnetia.permissions.TelnetiaRuntimePermissionFirewall
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * MediaStore scanning.
 *
 * Reads every audio item visible to the app via [MediaStore.Audio.Media]
 * and writes it to the ledger via ScannedAudioDao.
 *
 * Design guarantees:
 *   - Defensive: skips entries that fail MIME / size / extension checks.
 *   - Bounded: never throws on missing permission — returns a
 *     [ScanResult] with status information the UI can render.
 */
object MediaStoreScanService {

    private const val TAG = "ScanSvc"

    /**
     * Result of a scan. UI dashboard can render either the happy path
     * counts or an informative message ("permission denied", "scan
     * failed", …) instead of crashing on a SecurityException.
     */
    data class ScanResult(
        val totalFound: Int,
        val newFiles: Int,
        val updatedFiles: Int,
        val markedMissing: Int,
        val totalActive: Int,
        val pending: Int,
        val completed: Int,
        val durationMs: Long,
        val error: String? = null,
    )

    // ----------------------------------------------------------------- API

    fun hasPermission(ctx: Context): Boolean = TelnetiaRuntimePermissionFirewall.hasAudioRead(ctx)

    /**
     * Every path reports a start to the refresh bus. The early permission return and both catch
     * blocks then report a failure, and only the full path reports completion.
     */
    suspend fun scan(ctx: Context): ScanResult = withContext(Dispatchers.IO) {
        TelnetiaScanRefreshBus.markScanStarted(ctx)
        val t0 = System.currentTimeMillis()

        /**
         * Without permission the database is never opened, all counts are zero, and error is the
         * fixed code permission_denied rather than a message.
         */
        if (!hasPermission(ctx)) {
            TelnetiaScanRefreshBus.markScanFailed(ctx, "audio permission not granted")
            return@withContext ScanResult(
                totalFound = 0, newFiles = 0, updatedFiles = 0, markedMissing = 0,
                totalActive = 0, pending = 0, completed = 0,
                durationMs = System.currentTimeMillis() - t0,
                error = "permission_denied",
            )
        }

        val db = TelnetiaDatabase.get(ctx)
        val dao = db.scannedAudio()
        /**
         * Rows seen in this pass get lastSeenAt scanSeq + 1, which is strictly above the value
         * later passed to markMissingIfNotSeen, and both values come from the same start time.
         */
        val scanSeq = t0  // scan marker

        var totalFound = 0
        var newFiles = 0
        var updatedFiles = 0

        try {
            @Suppress("DEPRECATION")
            val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            val cols = arrayOf(
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.MIME_TYPE,
                MediaStore.Audio.Media.DATE_MODIFIED,
            )
            // Newest first: if the scan fails partway, the rows already written are the most
            // recently modified ones. A null cursor ends the scan with an error before the
            // missing-marking step.
            ctx.contentResolver.query(uri, cols, null, null,
                "${MediaStore.Audio.Media.DATE_MODIFIED} DESC"
            )?.use { c ->
                val idCol    = c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
                val nameCol  = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)
                val dataCol  = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)
                val sizeCol  = c.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE)
                val durCol   = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)
                val mimeCol  = c.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE)
                val dateCol  = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED)

                while (c.moveToNext()) {
                    val id = c.getLong(idCol)
                    // A row without a display name is skipped before it is counted, because both
                    // the extension check and the title need it; a null DATA or MIME value becomes
                    // an empty string instead.
                    val displayName = c.getString(nameCol) ?: continue
                    val data = c.getString(dataCol) ?: ""
                    val size = c.getLong(sizeCol)
                    val duration = c.getLong(durCol)
                    val mime = c.getString(mimeCol) ?: ""
                    val modSec = c.getLong(dateCol)

                    // Defensive filtering — skip files that obviously aren't audio.
                    if (size < MIN_SIZE_BYTES) continue      // < 1 KB
                    // Either the extension or the MIME type is enough. "Song.MP3" gives ext "mp3"
                    // and passes even with an empty MIME, while a name with no dot gives ext ""
                    // and passes only if the MIME starts with audio/.
                    val ext = displayName.substringAfterLast('.', "").lowercase()
                    val looksAudio =
                        ext in AUDIO_EXTS || mime.startsWith("audio/")
                    if (!looksAudio) continue

                    totalFound++

                    val stableKey = "media:external:$id:${modSec}"
                    // The key joins the MediaStore id with the modification seconds, so an edited
                    // file gets a new key and a new row. The content URI is the collection URI
                    // with the id appended.
                    val contentUri = "$uri/$id"

                    val existing = dao.findByKey(stableKey)
                    if (existing != null) {
                        // Already known: only refresh its last-seen marker.
                        dao.touchLastSeen(stableKey, scanSeq + 1)
                        updatedFiles++
                        continue
                    }

                    // dateModified converts MediaStore seconds to milliseconds, and a blank DATA
                    // path is stored as null.
                    val row = ScannedAudio(
                        stableKey = stableKey,
                        displayName = humanizeName(displayName),
                        originalFileName = displayName,
                        uriString = contentUri,
                        absolutePath = data.ifBlank { null },
                        mimeType = mime,
                        durationMs = duration,
                        sizeBytes = size,
                        dateModified = modSec * 1000L,
                        discoveredAt = System.currentTimeMillis(),
                        lastSeenAt = scanSeq + 1,
                        status = "NEW",
                        estimatedCredits = estimateCreditsFor(duration),
                        source = "MEDIASTORE",
                    )
                    // Only a positive row id counts as new, so an insert skipped on conflict
                    // leaves newFiles unchanged while totalFound has already counted the item.
                    val rowId = dao.insertIgnore(row)
                    if (rowId > 0) newFiles++
                }
            } ?: throw IllegalStateException("media query returned no cursor")
        } catch (se: SecurityException) {
            // Rows written before the permission was lost are kept, but missing-marking is
            // skipped, so items the loop had not yet reached are not flagged; pending and
            // completed are reported as zero.
            Log.w(TAG, "permission revoked mid-scan", se)
            TelnetiaScanRefreshBus.markScanFailed(ctx, "audio permission revoked")
            return@withContext ScanResult(
                totalFound = totalFound,
                newFiles = newFiles,
                updatedFiles = updatedFiles,
                markedMissing = 0,
                totalActive = dao.totalActive(),
                pending = 0, completed = 0,
                durationMs = System.currentTimeMillis() - t0,
                error = "permission_revoked",
            )
        } catch (t: Throwable) {
            // Any other failure, including the null-cursor IllegalStateException, returns the same
            // partial result with the exception message, or "unknown", as the error.
            Log.e(TAG, "scan failure", t)
            TelnetiaScanRefreshBus.markScanFailed(ctx)
            return@withContext ScanResult(
                totalFound = totalFound,
                newFiles = newFiles,
                updatedFiles = updatedFiles,
                markedMissing = 0,
                totalActive = dao.totalActive(),
                pending = 0, completed = 0,
                durationMs = System.currentTimeMillis() - t0,
                error = t.message ?: "unknown",
            )
        }

        // Mark missing AFTER full scan
        val markedMissing = dao.markMissingIfNotSeen(scanSeq)

        // Aggregate counters for the dashboard
        val pending = dao.getByStatus("NEW").size + dao.getByStatus("PENDING").size
        /**
         * Pending groups the NEW and PENDING rows. These totals are read after missing-marking has
         * run.
         */
        val completed = dao.getByStatus("COMPLETED").size
        val active = dao.totalActive()
        /**
         * Completion is reported with the number of items that passed the filters, not the number
         * that were newly inserted.
         */
        TelnetiaScanRefreshBus.markScanCompleted(ctx, totalFound)

        return@withContext ScanResult(
            totalFound = totalFound,
            newFiles = newFiles,
            updatedFiles = updatedFiles,
            markedMissing = markedMissing,
            totalActive = active,
            pending = pending, completed = completed,
            durationMs = System.currentTimeMillis() - t0,
        )
    }

    private fun humanizeName(raw: String): String {
        // Strip the extension, replace underscores and hyphens with spaces,
        // drop empty words, capitalize each word.
        val base = raw.substringBeforeLast('.').replace('_', ' ').replace('-', ' ')
        // Example: "track__01-final.mp3" becomes "track  01 final", which splits into track, an
        // empty word, 01 and final; the empty word is dropped, giving "Track 01 Final". A name
        // with no dot keeps all of its text, and ".mp3" yields an empty title.
        return base.trim().split(' ').filter { it.isNotBlank() }.joinToString(" ") { word ->
            if (word.isEmpty()) word else word[0].uppercase() + word.substring(1)
        }
    }

    /**
     * Charges 0.4 credits per minute, rounded half up and never below 1. For example, 10 minutes
     * (600000 ms) gives 4.0 + 0.5, which truncates to 4, and 3 minutes gives 1.2 + 0.5, which
     * truncates to 1. A zero or negative duration returns 1 directly.
     */
    private fun estimateCreditsFor(durationMs: Long): Int {
        if (durationMs <= 0) return 1
        val minutes = durationMs.toDouble() / 60_000.0
        val credits = minutes * 0.4
        return (credits + 0.5).toInt().coerceAtLeast(1)
    }

    /**
     * Allow-list of audio extensions.
     */
    internal val AUDIO_EXTS = setOf(
        "mp3", "m4a", "wav", "aac", "ogg", "opus", "flac", "amr",
        "3gp", "3gpp", "weba", "webm", "mka", "mpga", "wma",
    )

    /** Files smaller than this are not treated as real audio. */
    private const val MIN_SIZE_BYTES = 1_000L
}
