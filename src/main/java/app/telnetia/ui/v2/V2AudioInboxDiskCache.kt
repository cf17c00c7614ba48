/*
 * Keeps a disk copy of the audio list as a JSON array of per-item objects in one SharedPreferences
 * entry, rebuilds items from it, and overlays progress, status, transcript ids and errors read
 * from ProcessingJobLedgerV2. The public entry points funnel into save, restoreIntoRepository and
 * mergeLedgerState, and all of them read or replace the shared mutable
 * V2AudioRepository.audioItems. Restoring fills that list only when it is empty, and an empty item
 * list never overwrites the stored copy. Failures in serializing, parsing or reading the ledger
 * are swallowed and reported as a count of zero or an unchanged list.
 */
package app.telnetia.ui.v2

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Disk backup for Audio Inbox.
 *
 * The visible Audio Inbox lives in memory in V2AudioRepository. This cache keeps a copy
 * of that list in SharedPreferences and, on restore, merges it with the state recorded
 * in ProcessingJobLedgerV2.
 */
object V2AudioInboxDiskCache {
    private const val PREFS = "telnetia_audio_inbox_disk_cache_v10_13"
    private const val KEY_ITEMS = "items_json"
    private const val KEY_SAVED_AT = "saved_at"
    private const val KEY_REASON = "reason"
    /**
     * Caps how many entries are written; only the first 1800 in list order reach disk, while any
     * beyond that stay in memory only.
     */
    private const val MAX_ITEMS = 1800

    @JvmStatic
    fun safeSaveRepository(context: Context, reason: String = "unknown"): Int {
        // toList hands save a snapshot, so the loop serializes a copy rather than the live
        // repository list; the result is the number of entries written.
        return save(context, V2AudioRepository.audioItems.toList(), reason)
    }

    @JvmStatic
    fun protectRepositoryAfterScan(context: Context, reason: String = "scan"): Int {
        // Save the in-memory repository; if it is empty, restore it from disk instead.
        return if (V2AudioRepository.audioItems.isNotEmpty()) {
            safeSaveRepository(context, reason)
        } else {
            restoreIntoRepository(context)
        }
    }

    @JvmStatic
    fun replaceRepositoryFromScan(context: Context, fresh: List<V2AudioItem>?, reason: String = "scan-replace"): Int {
        // A null or empty scan result does not clear anything; it falls back to restoring from
        // disk, which fills only an empty repository.
        if (!fresh.isNullOrEmpty()) {
            val merged = mergeLedgerState(context, fresh)
            // Clearing and refilling the same list object, rather than assigning a new one, keeps
            // every holder of audioItems looking at the new contents.
            V2AudioRepository.audioItems.clear()
            V2AudioRepository.audioItems.addAll(merged)
            return save(context, merged, reason)
        }
        return restoreIntoRepository(context)
    }

    @JvmStatic
    fun save(context: Context, items: List<V2AudioItem>, reason: String = "unknown"): Int {
        // Returning before the edit keeps the previous snapshot on disk when there is nothing to
        // save.
        if (items.isEmpty()) return 0
        // Any exception while building the JSON or writing yields 0.
        return runCatching {
            val array = JSONArray()
            items.take(MAX_ITEMS).forEach { item ->
                val o = JSONObject()
                o.putNullable("id", item.id)
                o.putNullable("name", item.name)
                o.putNullable("path", item.path)
                o.putNullable("timeLabel", item.timeLabel)
                o.putNullable("durationLabel", item.durationLabel)
                o.putNullable("durationSeconds", item.durationSeconds)
                o.putNullable("sizeLabel", item.sizeLabel)
                o.putNullable("credits", item.credits)
                o.putNullable("contentUri", item.contentUri)
                // The status is stored by enum constant name and read back through parseStatus.
                o.putNullable("status", item.status.name)
                o.putNullable("progress", item.progress)
                o.putNullable("transcriptId", item.transcriptId)
                o.putNullable("serverTranscriptId", item.serverTranscriptId)
                o.putNullable("transcriptText", item.transcriptText)
                o.putNullable("summaryText", item.summaryText)
                o.putNullable("keyPointsText", item.keyPointsText)
                o.putNullable("decisionsText", item.decisionsText)
                o.putNullable("nextStepsText", item.nextStepsText)
                o.putNullable("followupText", item.followupText)
                o.putNullable("coachText", item.coachText)
                o.putNullable("dealText", item.dealText)
                o.putNullable("speakerText", item.speakerText)
                o.putNullable("lastError", item.lastError)
                o.putNullable("processedAt", item.processedAt)
                o.putNullable("synced", item.synced)
                o.putNullable("jobId", item.jobId)
                o.putNullable("serverCandidateId", item.serverCandidateId)
                array.put(o)
            }
            // The whole array replaces the previous value under one key, together with the save
            // time and the reason; apply writes asynchronously.
            context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_ITEMS, array.toString())
                .putLong(KEY_SAVED_AT, System.currentTimeMillis())
                .putString(KEY_REASON, reason)
                .apply()
            array.length()
        }.getOrDefault(0)
    }

    @JvmStatic
    fun restoreIntoRepository(context: Context): Int {
        // A populated repository is left as is and its size returned without reading disk.
        if (V2AudioRepository.audioItems.isNotEmpty()) return V2AudioRepository.audioItems.size
        // The ledger is applied to the loaded items so that statuses reflect jobs recorded since
        // the snapshot was saved.
        val cached = mergeLedgerState(context, load(context))
        // An empty or unreadable cache leaves the repository untouched.
        if (cached.isEmpty()) return 0
        V2AudioRepository.audioItems.clear()
        V2AudioRepository.audioItems.addAll(cached)
        return cached.size
    }

    @JvmStatic
    fun cachedCount(context: Context): Int = load(context).size

    @JvmStatic
    fun lastSavedAt(context: Context): Long {
        // Yields 0 when nothing has ever been saved.
        return context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_SAVED_AT, 0L)
    }

    private fun load(context: Context): List<V2AudioItem> {
        return runCatching {
            // A missing key gives an empty list; malformed JSON throws inside runCatching and also
            // gives an empty list.
            val raw = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ITEMS, null) ?: return@runCatching emptyList()
            val array = JSONArray(raw)
            buildList(array.length()) {
                for (i in 0 until array.length()) {
                    // Entries that are not objects or have a blank id are skipped individually, so
                    // the rest of the array still loads.
                    val o = array.optJSONObject(i) ?: continue
                    val id = o.optString("id", "")
                    if (id.trim().isBlank()) continue
                    // Numeric fields default to 0 and text fields to empty; the nullable ids
                    // become null when absent or JSON null, and contentUri, lastError and
                    // serverCandidateId become null when JSON null or blank.
                    add(
                        V2AudioItem(
                            id = id,
                            name = o.optString("name", ""),
                            path = o.optString("path", ""),
                            timeLabel = o.optString("timeLabel", ""),
                            durationLabel = o.optString("durationLabel", ""),
                            durationSeconds = o.optInt("durationSeconds", 0),
                            sizeLabel = o.optString("sizeLabel", ""),
                            credits = o.optInt("credits", 0),
                            contentUri = if (o.isNull("contentUri")) null else o.optString("contentUri", "").takeIf { it.isNotBlank() },
                            status = parseStatus(o.optString("status", "")),
                            progress = o.optInt("progress", 0),
                            transcriptId = if (o.has("transcriptId") && !o.isNull("transcriptId")) o.optLong("transcriptId") else null,
                            serverTranscriptId = if (o.has("serverTranscriptId") && !o.isNull("serverTranscriptId")) o.optLong("serverTranscriptId") else null,
                            transcriptText = o.optString("transcriptText", ""),
                            summaryText = o.optString("summaryText", ""),
                            keyPointsText = o.optString("keyPointsText", ""),
                            decisionsText = o.optString("decisionsText", ""),
                            nextStepsText = o.optString("nextStepsText", ""),
                            followupText = o.optString("followupText", ""),
                            coachText = o.optString("coachText", ""),
                            dealText = o.optString("dealText", ""),
                            speakerText = o.optString("speakerText", ""),
                            lastError = if (o.isNull("lastError")) null else o.optString("lastError", "").takeIf { it.isNotBlank() },
                            processedAt = o.optLong("processedAt", 0L),
                            synced = o.optBoolean("synced", false),
                            jobId = if (o.has("jobId") && !o.isNull("jobId")) o.optLong("jobId") else null,
                            serverCandidateId = if (o.isNull("serverCandidateId")) null else o.optString("serverCandidateId", "").takeIf { it.isNotBlank() }
                        )
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    private fun mergeLedgerState(context: Context, items: List<V2AudioItem>): List<V2AudioItem> {
        if (items.isEmpty()) return items
        // Jobs are matched to items by the item id; a failed ledger read counts as no jobs and
        // returns the items unchanged.
        val jobsById = runCatching { ProcessingJobLedgerV2.read(context).associateBy { it.id } }.getOrDefault(emptyMap())
        if (jobsById.isEmpty()) return items

        items.forEach { item ->
            val job = jobsById[item.id] ?: return@forEach
            // Items are mutated in place; progress is clamped, so 130 becomes 100 and -5 becomes
            // 0.
            item.progress = job.progress.coerceIn(0, 100)
            // Existing ids are kept; the ledger's transcriptId only fills gaps, in both
            // transcriptId and serverTranscriptId.
            item.transcriptId = item.transcriptId ?: job.transcriptId
            item.serverTranscriptId = item.serverTranscriptId ?: job.transcriptId
            // A non-null ledger error replaces the item's stored error.
            item.lastError = job.errorMessage ?: item.lastError
            // Branch order matters: COMPLETED and QUEUED come first, then the ledger's active
            // statuses, then failures; a status such as UPLOAD_RETRY_WAIT maps to FAILED only if
            // activeStatuses does not already contain it. Any other value keeps the item's own
            // status.
            item.status = when {
                job.status == "COMPLETED" -> V2AudioStatus.COMPLETED
                job.status == "QUEUED" -> V2AudioStatus.QUEUED
                job.status in ProcessingJobLedgerV2.activeStatuses() -> V2AudioStatus.IN_PROGRESS
                job.status == "FAILED_RETRYABLE" || job.status == "FAILED_FINAL" || job.status.endsWith("RETRY_WAIT") -> V2AudioStatus.FAILED
                else -> item.status
            }
        }
        return items
    }

    private fun parseStatus(raw: String): V2AudioStatus {
        // The fallback is NOT_PROCESSED when that constant exists, otherwise the first declared
        // constant; an empty or unknown raw name resolves to it.
        val fallback = runCatching { V2AudioStatus.valueOf("NOT_PROCESSED") }.getOrElse { V2AudioStatus.values().first() }
        return runCatching { V2AudioStatus.valueOf(raw) }.getOrDefault(fallback)
    }

    private fun JSONObject.putNullable(key: String, value: Any?) {
        // Writing JSONObject.NULL keeps the key present, so load's isNull checks can tell an
        // explicit null from a value.
        put(key, value ?: JSONObject.NULL)
    }
}
