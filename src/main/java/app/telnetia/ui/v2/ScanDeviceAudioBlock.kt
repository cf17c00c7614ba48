/*
 * Scans the device's MediaStore audio collection newest first on the IO dispatcher and turns up to
 * `limit` rows into V2AudioItem objects with V2AudioRepository.rowToItem. It then overlays job
 * state from ProcessingJobLedgerV2 and publishes the result into the shared V2AudioRepository
 * lists. The repository's audioItems list is the lock for both the snapshot of existing items
 * taken before the query and the replacement afterwards. Progress goes to onProgress while rows
 * are read and once more at the end, and the returned count is the repository size after
 * publishing.
 */
package app.telnetia.ui.v2

import android.content.Context
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * limit caps the number of items kept, not the number of rows read, because rows for which
 * rowToItem returns null are skipped without counting; with a limit of 0 or less the loop stops
 * after one move and collects nothing.
 */
suspend fun scanDeviceAudioBlock(
    context: Context,
    onProgress: suspend (current: Int, total: Int) -> Unit,
    limit: Int,
): Int = withContext(Dispatchers.IO) {
    val items = mutableListOf<V2AudioItem>()
    try {
        val resolver = context.applicationContext.contentResolver
        val projection = buildList {
            add(MediaStore.Audio.Media._ID)
            add(MediaStore.Audio.Media.DISPLAY_NAME)
            add(MediaStore.Audio.Media.SIZE)
            add(MediaStore.Audio.Media.DATE_ADDED)
            add(MediaStore.Audio.Media.DURATION)
            // RELATIVE_PATH is requested from Android Q (API 29) on, and older releases use the
            // DATA column.
            add(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    MediaStore.Audio.Media.RELATIVE_PATH
                } else {
                    @Suppress("DEPRECATION")
                    MediaStore.Audio.Media.DATA
                },
            )
        }

        // The snapshot is keyed by id, is taken under the same lock as the later replacement, and
        // is passed to rowToItem with every row.
        val existing = synchronized(V2AudioRepository.audioItems) {
            V2AudioRepository.audioItems.associateBy { it.id }
        }

        resolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            projection.toTypedArray(),
            null,
            null,
            "${MediaStore.Audio.Media.DATE_ADDED} DESC",
        )?.use { c ->
            val total = c.count.coerceAtLeast(0)
            var processed = 0
            // Rows arrive newest first, so reaching the limit keeps the most recently added audio;
            // progress fires every 25 rows read, for example at 25 and 50 when total is 60, and
            // total is the cursor count, which can exceed the rows read when the limit stops
            // early.
            while (c.moveToNext() && items.size < limit) {
                processed++
                val item = V2AudioRepository.rowToItem(c, existing)
                if (item != null) items.add(item)
                if (processed % 25 == 0) onProgress(processed, total)
            }
        }
    } catch (e: SecurityException) {
        // items is declared outside the try, so rows collected before an exception are still
        // published below.
        Log.w("V2AudioRepository", "Audio scan permission missing", e)
    } catch (t: Throwable) {
        Log.e("V2AudioRepository", "Audio scan failed", t)
    }

    val ledgerJobs = ProcessingJobLedgerV2.read(context.applicationContext)
        .associateBy { it.id }
    items.forEach { item ->
        ledgerJobs[item.id]?.let { V2AudioRepository.applyLedgerState(item, it) }
    }

    synchronized(V2AudioRepository.audioItems) {
        // An empty scan leaves the current list untouched and calls seedDemoIfEmpty; a non-empty
        // scan replaces the list and drops selected ids that are no longer present.
        if (items.isNotEmpty()) {
            V2AudioRepository.audioItems.clear()
            V2AudioRepository.audioItems.addAll(items)
            V2AudioRepository.selectedIds.retainAll(V2AudioRepository.audioItems.map { it.id }.toSet())
        } else {
            V2AudioRepository.seedDemoIfEmpty()
        }
    }

    // Saving the scanned items is best-effort; failures are ignored.
    runCatching { V2AudioInboxDiskCache.safeSaveRepository(context.applicationContext, "v15b_scanDeviceAudio") }

    // The returned count is the repository size, not items.size, so after an empty scan it is
    // whatever seedDemoIfEmpty left.
    onProgress(V2AudioRepository.audioItems.size, V2AudioRepository.audioItems.size)
    return@withContext V2AudioRepository.audioItems.size
}
