/*
 * Tracks job state per input so that the same file, content URI or name/size/time triple is not
 * queued twice. A key built from the input's identity plus its size and modification time maps to
 * QUEUED, PROCESSING or COMPLETED in a concurrent in-memory map that is mirrored to private
 * SharedPreferences. Failing or cancelling a job removes its entry, so the input can be submitted
 * again. A single process-wide instance comes from get(), and its constructor reloads the saved
 * state. Because size and time are part of the key, a changed file gets a new key and is not seen
 * as a duplicate.
 */
package app.telnetia.runtime

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.provider.MediaStore
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class TelnetiaJobDeduplicator private constructor(private val ctx: Context) {

    private val prefs: SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Maps each logical key to its status; the mutators are synchronized, while the readers query
     * this concurrent map without taking the lock.
     */
    private val live = ConcurrentHashMap<String, String>()

    init {
        loadFromPrefs()
    }

    fun keyForFile(file: File): String {
        // A missing file is keyed by its path alone, so every lookup made before it exists shares
        // one key.
        if (!file.exists()) return "missing:${file.absolutePath}"
        // Example: "file:/x/a.txt|42|1000"; a length or timestamp that throws is written as -1.
        return "file:${file.absolutePath}|${runCatching { file.length() }.getOrDefault(-1L)}|${runCatching { file.lastModified() }.getOrDefault(-1L)}"
    }

    fun keyForUri(uri: Uri): String {
        // If the query fails both values are -1, so the key then depends only on the URI string.
        val (size, lastMod) = sizeAndLastMod(uri)
        return "uri:$uri|$size|$lastMod"
    }

    fun keyOf(displayName: String, sizeBytes: Long, lastModifiedMs: Long): String =
        "raw:$displayName|$sizeBytes|$lastModifiedMs"

    /**
     * Any stored status counts as a duplicate; released or unknown keys read as null and are not
     * duplicates.
     */
    fun isDuplicate(key: String): Boolean =
        live[key] in setOf(STATUS_QUEUED, STATUS_PROCESSING, STATUS_COMPLETED)

    fun isQueuedOrProcessing(key: String): Boolean =
        live[key] in setOf(STATUS_QUEUED, STATUS_PROCESSING)

    fun isCompleted(key: String): Boolean =
        live[key] == STATUS_COMPLETED

    @Synchronized
    fun markQueued(key: String, jobId: String? = null) {
        // The map is updated before the preferences. A null jobId writes no ":job" entry, so an
        // earlier job id is left in place.
        live[key] = STATUS_QUEUED
        persist(key, STATUS_QUEUED, jobId)
    }

    @Synchronized
    fun markProcessing(key: String, jobId: String? = null) {
        live[key] = STATUS_PROCESSING
        persist(key, STATUS_PROCESSING, jobId)
    }

    @Synchronized
    fun markCompleted(key: String) {
        live[key] = STATUS_COMPLETED
        persist(key, STATUS_COMPLETED, null)
    }

    /**
     * Failure and cancellation both release the key, which makes isDuplicate false again for that
     * input.
     */
    @Synchronized
    fun markFailed(key: String) = release(key)

    @Synchronized
    fun markCancelled(key: String) = release(key)

    @Synchronized
    private fun release(key: String) {
        live.remove(key)
        // Removes both the status entry and the job-id entry; apply() writes to disk
        // asynchronously.
        prefs.edit().remove(prefsKey(key)).remove("${prefsKey(key)}:job").apply()
    }

    // Values read before a failure are kept; the rest stay -1. date_modified is in seconds.
    private fun sizeAndLastMod(uri: Uri): Pair<Long, Long> {
        var size = -1L
        var lastMod = -1L
        try {
            ctx.contentResolver.query(
                uri,
                arrayOf(MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED),
                null, null, null
            )?.use { c ->
                if (c.moveToFirst()) {
                    size = c.getLong(0)
                    // Scaled to milliseconds to match File.lastModified() used in keyForFile.
                    lastMod = c.getLong(1) * 1000L
                }
            }
        } catch (t: Throwable) {
        }
        return Pair(size, lastMod)
    }

    private fun persist(key: String, status: String, jobId: String?) {
        // The stored name is the prefix plus the logical key, for example "k|raw:a.txt|42|1000".
        val editor = prefs.edit().putString(prefsKey(key), status)
        if (jobId != null) editor.putString("${prefsKey(key)}:job", jobId)
        editor.apply()
    }

    // Only completed entries survive a restart; stale queued/processing entries are dropped.
    private fun loadFromPrefs() {
        prefs.all.forEach { (prefKey, value) ->
            if (!prefKey.startsWith(KP_PREFIX) || prefKey.endsWith(":job")) return@forEach

            val logicalKey = prefKey.removePrefix(KP_PREFIX)
            val status = value as? String ?: return@forEach

            if (status == STATUS_COMPLETED) {
                live[logicalKey] = status
            } else {
                prefs.edit()
                    .remove(prefKey)
                    .remove("$prefKey:job")
                    .apply()
            }
        }
    }

    private fun prefsKey(key: String) = "$KP_PREFIX$key"

    companion object {
        private const val PREFS = "telnetia_job_dedup"
        private const val KP_PREFIX = "k|"

        const val STATUS_QUEUED = "QUEUED"
        const val STATUS_PROCESSING = "PROCESSING"
        const val STATUS_COMPLETED = "COMPLETED"

        @Volatile
        private var instance: TelnetiaJobDeduplicator? = null

        @JvmStatic
        fun get(ctx: Context): TelnetiaJobDeduplicator =
            instance ?: synchronized(this) {
                instance ?: TelnetiaJobDeduplicator(ctx.applicationContext).also { instance = it }
            }
    }
}
