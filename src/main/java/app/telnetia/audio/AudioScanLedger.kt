package app.telnetia.audio

import android.content.Context
import android.util.Log

/**
 * Persistent ledger of every URI the scanner has ever seen. Stored as compact
 * newline-separated lines in shared prefs.
 *
 * Roles:
 *   - Diff against on-disk scan results to compute `ScanDelta` (new / changed
 *     / missing / unchanged counts).
 *   - Holds a per-entry `status`, e.g. `MISSING`.
 *   - Failure streak counter so the scan can be short-circuited after N
 *     identical errors in a row.
 */
object AudioScanLedger {

    private const val TAG = "TelnetiaScanLedger"
    private const val PREFS = "telnetia_audio_scan_ledger_v1"
    private const val KEY_ENTRIES = "entries"
    private const val KEY_LAST_SCAN_AT = "last_scan_at"
    private const val KEY_CONSECUTIVE_FAILS = "consecutive_fails"
    private const val KEY_LAST_ERROR_SIG = "last_error_signature"

    /** Hard cap on the number of persisted entries. */
    private const val MAX_ENTRIES = 5_000

    data class ScanDelta(
        val newItems: List<AudioLibraryItem.LedgerEntry>,
        val changedItems: List<AudioLibraryItem.LedgerEntry>,
        val missingItems: List<AudioLibraryItem.LedgerEntry>,
        val unchangedCount: Int,
    ) {
        val hasAnyChange: Boolean
            get() = newItems.isNotEmpty() || changedItems.isNotEmpty() || missingItems.isNotEmpty()
    }

    /** Read the full persisted ledger. Cheap (single SharedPrefs read). */
    fun read(context: Context): List<AudioLibraryItem.LedgerEntry> {
        val raw = prefs(context).getString(KEY_ENTRIES, "").orEmpty()
        // Without this guard, splitting an empty string would yield one empty line.
        if (raw.isBlank()) return emptyList()
        // Lines that fromLedgerLine returns null for are silently dropped.
        return raw.split('\n').mapNotNull { AudioLibraryItem.fromLedgerLine(it) }
    }

    /**
     * Compare a fresh scan against the persisted ledger. Doesn't write
     * anything — caller commits via [commit] once the new ledger is final.
     *
     * "Missing" entries are ledger keys absent from `freshlySeen` whose
     * status isn't already MISSING.
     */
    fun diff(context: Context, freshlySeen: List<AudioLibraryItem.LedgerEntry>): ScanDelta {
        val previous = read(context).associateBy { it.stableKey }
        val seenKeys = freshlySeen.map { it.stableKey }.toSet()

        val newItems = freshlySeen.filter { it.stableKey !in previous }
        val changedItems = freshlySeen.filter { entry ->
            val prev = previous[entry.stableKey] ?: return@filter false
            prev.sizeBytes != entry.sizeBytes ||
                prev.lastModified != entry.lastModified
        }
        // Keys already marked MISSING are not reported again, so a vanished file shows up in
        // missingItems only until its status is set.
        val missingItems = previous.values.filter { it.stableKey !in seenKeys && it.status != AudioLibraryItem.Status.MISSING }
        // Derived by subtraction, so duplicate keys in freshlySeen count once per occurrence.
        // Example: 10 fresh, 2 new and 3 changed give 5 unchanged.
        val unchanged = freshlySeen.size - newItems.size - changedItems.size

        Log.d(TAG, "diff: new=${newItems.size} changed=${changedItems.size} missing=${missingItems.size} unchanged=$unchanged")
        return ScanDelta(
            newItems = newItems,
            changedItems = changedItems,
            missingItems = missingItems,
            unchangedCount = unchanged,
        )
    }

    /**
     * Persist [freshlySeen] as the new ledger. Items omitted from this list
     * are dropped — the caller decides what counts as worth tracking. The
     * cap [MAX_ENTRIES] is enforced by recency (newest `lastSeenAt` first).
     */
    @Synchronized
    fun commit(context: Context, freshlySeen: List<AudioLibraryItem.LedgerEntry>) {
        // Under the cap, input order is kept; over it, the oldest lastSeenAt entries are dropped.
        val capped = if (freshlySeen.size <= MAX_ENTRIES) freshlySeen
            else freshlySeen.sortedByDescending { it.lastSeenAt }.take(MAX_ENTRIES)
        val payload = capped.joinToString(separator = "\n") {
            // Only key, size, mtime, lastSeenAt and status come from the entry; the other fields
            // are written as fixed empty or zero values.
            AudioLibraryItem(
                stableKey = it.stableKey,
                uri = "", relativePath = null,
                sourceType = AudioLibraryItem.SourceType.UNKNOWN,
                displayName = "",
                durationMs = 0L,
                sizeBytes = it.sizeBytes,
                lastModified = it.lastModified,
                folderLabel = null,
                mimeType = null,
                detectedAt = 0L,
                lastSeenAt = it.lastSeenAt,
                status = it.status,
            ).toLedgerLine()
        }
        // Every commit, including the ones made by setStatus, moves last_scan_at forward.
        prefs(context).edit()
            .putString(KEY_ENTRIES, payload)
            .putLong(KEY_LAST_SCAN_AT, System.currentTimeMillis())
            .apply()
        Log.d(TAG, "commit: ${capped.size} entries persisted")
    }

    /** Time of the most recent successful commit, or 0L if never. */
    fun lastScanAt(context: Context): Long =
        prefs(context).getLong(KEY_LAST_SCAN_AT, 0L)

    /**
     * Set the status of a single key and refresh its `lastSeenAt`. No-op when
     * [stableKey] isn't in the ledger.
     */
    @Synchronized
    fun setStatus(context: Context, stableKey: String, status: AudioLibraryItem.Status) {
        val list = read(context).toMutableList()
        val idx = list.indexOfFirst { it.stableKey == stableKey }
        if (idx < 0) return
        list[idx] = list[idx].copy(status = status, lastSeenAt = System.currentTimeMillis())
        // This rewrites the whole ledger through commit, so the cap and the scan timestamp also
        // apply here.
        commit(context, list)
    }

    /**
     * Failure-streak guard for runaway scans. [signature] is a stable
     * identifier of the error; the same signature repeated 3 times in a row
     * signals the scan should stop trying. Returns `true` when the failure
     * threshold has been reached.
     */
    @Synchronized
    fun recordFailure(context: Context, signature: String): Boolean {
        val p = prefs(context)
        val sameAsLast = p.getString(KEY_LAST_ERROR_SIG, null) == signature
        // A different signature restarts the streak at 1 instead of adding to it.
        val newCount = if (sameAsLast) p.getInt(KEY_CONSECUTIVE_FAILS, 0) + 1 else 1
        p.edit()
            .putString(KEY_LAST_ERROR_SIG, signature)
            .putInt(KEY_CONSECUTIVE_FAILS, newCount)
            .apply()
        // The count keeps growing past 3, so every further identical failure also returns true.
        return newCount >= 3
    }

    /** Reset the failure streak. */
    @Synchronized
    fun clearFailureStreak(context: Context) {
        prefs(context).edit()
            .remove(KEY_LAST_ERROR_SIG)
            .putInt(KEY_CONSECUTIVE_FAILS, 0)
            .apply()
    }

    /** Current number of identical failures in a row. */
    fun consecutiveFailures(context: Context): Int =
        prefs(context).getInt(KEY_CONSECUTIVE_FAILS, 0)

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
