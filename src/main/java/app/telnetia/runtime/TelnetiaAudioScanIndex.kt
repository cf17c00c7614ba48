/*
 * Keeps a list of audio-file records in one SharedPreferences string as a JSON array, plus a
 * separate last-scan timestamp. Each public operation is synchronized on the instance and loads
 * the whole list through read(), changes it in memory and stores it back through write(), so a
 * call sees the result of the previous one. Instances come from get(), which keeps one object per
 * process built on the application context.
 */
package app.telnetia.runtime

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persistent index of scanned audio files, keyed by [Entry.key].
 *
 * The index is stored as a small JSON array in SharedPreferences.
 */
class TelnetiaAudioScanIndex private constructor(ctx: Context) {

    private val prefs: SharedPreferences = ctx.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    data class Entry(
        val key: String,
        val displayName: String,
        val sizeBytes: Long,
        val durationMs: Long,
        val lastModified: Long,
        val sourceUri: String,
        val status: String,
        val updatedAt: Long = System.currentTimeMillis()
    )

    @Synchronized fun all(): List<Entry> = read()

    @Synchronized fun byKey(key: String): Entry? = read().firstOrNull { it.key == key }

    @Synchronized fun upsert(entry: Entry) {
        val all = read().toMutableList()
        // Replaces a matching record in its current position, or appends one with a new key; the
        // caller's updatedAt is stored as given.
        val idx = all.indexOfFirst { it.key == entry.key }
        if (idx >= 0) all[idx] = entry else all.add(entry)
        write(all)
    }

    @Synchronized fun upsertAll(entries: Iterable<Entry>) {
        // Keeps the stored order; new keys are appended at the end.
        val byKey = LinkedHashMap<String, Entry>()
        read().forEach { byKey[it.key] = it }
        // Later entries win while keeping the first position of a key: stored [A, B] with input
        // [B2, C] ends as A, B2, C.
        entries.forEach { byKey[it.key] = it }
        val out = ArrayList<Entry>(byKey.values)
        write(out)
    }

    @Synchronized fun updateStatus(key: String, status: String) {
        val all = read().toMutableList()
        val i = all.indexOfFirst { it.key == key }
        // An unknown key leaves the store untouched; a match gets the new status and a fresh
        // updatedAt.
        if (i >= 0) {
            all[i] = all[i].copy(status = status, updatedAt = System.currentTimeMillis())
            write(all)
        }
    }

    @Synchronized fun remove(key: String) {
        val remaining = read().filter { it.key != key }
        write(remaining)
    }

    /**
     * Only the entries string is removed; the last-scan timestamp stays.
     */
    @Synchronized fun clear() { prefs.edit().remove(K_ENTRIES).apply() }

    @Synchronized fun count(): Int = read().size

    @Synchronized fun completedCount(): Int =
        read().count { it.status == "COMPLETED" }

    @Synchronized fun lastScanAt(): Long = prefs.getLong(K_LAST_SCAN, 0L)
    @Synchronized fun markScanRun() { prefs.edit().putLong(K_LAST_SCAN, System.currentTimeMillis()).apply() }

    /** Unparseable stored data is dropped and read as an empty index. */
    private fun read(): MutableList<Entry> {
        val raw = prefs.getString(K_ENTRIES, null) ?: return mutableListOf()
        return try {
            val arr = JSONArray(raw)
            // Fields absent from a stored object fall back to defaults: status "NEW" and zero for
            // the numeric fields.
            MutableList(arr.length()) { i ->
                val o = arr.getJSONObject(i)
                Entry(
                    key          = o.optString("k"),
                    displayName  = o.optString("n"),
                    sizeBytes    = o.optLong("s", 0),
                    durationMs   = o.optLong("d", 0),
                    lastModified = o.optLong("m", 0),
                    sourceUri    = o.optString("u"),
                    status       = o.optString("st", "NEW"),
                    updatedAt    = o.optLong("t", 0)
                )
            }
        } catch (e: Throwable) { prefs.edit().remove(K_ENTRIES).apply(); mutableListOf() }
    }

    private fun write(entries: List<Entry>) {
        val arr = JSONArray()
        entries.forEach { e ->
            arr.put(JSONObject().apply {
                // These short JSON keys must match the ones read() looks up, or fields come back
                // as their defaults.
                put("k", e.key); put("n", e.displayName)
                put("s", e.sizeBytes); put("d", e.durationMs)
                put("m", e.lastModified); put("u", e.sourceUri)
                put("st", e.status); put("t", e.updatedAt)
            })
        }
        // apply() writes to disk asynchronously, but the in-memory preferences change at once, so
        // the next read() already sees this list.
        prefs.edit().putString(K_ENTRIES, arr.toString()).apply()
    }

    companion object {
        private const val PREFS = "telnetia_audio_index"
        private const val K_ENTRIES = "entries_json"
        private const val K_LAST_SCAN = "last_scan_at"

        @Volatile private var instance: TelnetiaAudioScanIndex? = null

        @JvmStatic fun get(ctx: Context): TelnetiaAudioScanIndex =
            instance ?: synchronized(this) {
                // The second check inside the lock stops two threads from both building an
                // instance; @Volatile lets the unlocked first check see the published one.
                instance ?: TelnetiaAudioScanIndex(ctx.applicationContext).also { instance = it }
            }
    }
}
