/*
 * Persists the scanned audio item list as one JSON array string in shared preferences, next to the
 * last-scan time and item count, using the same preference file and time and count keys that
 * V2ScanCachePolicy reads. save deduplicates, caps and truncates items before writing. load parses
 * them back with a default for each missing field and clears the stored list when parsing fails.
 * Both are synchronized on this object, so a save and a load never interleave. markScanAt and save
 * both write the count.
 */
package app.telnetia.ui.v2

import android.content.Context
import android.text.format.DateUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object V2ScanPersistence {
    private const val PREF = "telnetia_v2_scan_cache"
    private const val KEY_LAST_SCAN = "last_successful_scan_ms"
    private const val KEY_COUNT = "last_item_count"
    private const val KEY_ITEMS = "v2_audio_items_json"
    private const val MAX_TEXT = 24_000
    private const val MAX_ITEMS = 1_500

    private fun prefs(context: Context) = context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    fun lastScanAt(context: Context): Long = prefs(context).getLong(KEY_LAST_SCAN, 0L)

    fun markScanAt(context: Context, count: Int) {
        prefs(context).edit()
            .putLong(KEY_LAST_SCAN, System.currentTimeMillis())
            .putInt(KEY_COUNT, count.coerceAtLeast(0))
            .apply()
    }

    /**
     * Formats the stored time relative to now at minute resolution; a scan five minutes ago yields
     * text such as "Last scan 5 minutes ago".
     */
    fun lastScanLabel(context: Context): String {
        val last = lastScanAt(context)
        if (last <= 0L) return "No saved scan yet"
        return "Last scan " + DateUtils.getRelativeTimeSpanString(
            last,
            System.currentTimeMillis(),
            DateUtils.MINUTE_IN_MILLIS
        )
    }

    @Synchronized
    fun load(context: Context): List<V2AudioItem> {
        val raw = prefs(context).getString(KEY_ITEMS, null) ?: return emptyList()
        return runCatching {
            val arr = JSONArray(raw)
            val out = ArrayList<V2AudioItem>(arr.length().coerceAtMost(MAX_ITEMS))
            for (i in 0 until arr.length().coerceAtMost(MAX_ITEMS)) {
                val o = arr.optJSONObject(i) ?: continue
                // Entries that are not objects or have a blank id are skipped, since id is the key
                // for deduplication.
                val id = o.optString("id").takeIf { it.isNotBlank() } ?: continue
                // Duration defaults to 1 second and is floored there; it feeds the defaults for
                // the duration label and the credits.
                val durationSeconds = o.optInt("durationSeconds", 1).coerceAtLeast(1)
                // Missing fields fall back to defaults: path to contentUri and then id, blank
                // contentUri, lastError and serverCandidateId to null, unknown status to
                // NOT_PROCESSED, progress clamped to 0–100 and credits floored at 1.
                out += V2AudioItem(
                    id = id,
                    name = o.optString("name", "Audio recording"),
                    path = o.optString("path", o.optString("contentUri", id)),
                    timeLabel = o.optString("timeLabel", "Saved"),
                    durationLabel = o.optString("durationLabel", V2AudioRepository.formatDuration(durationSeconds)),
                    durationSeconds = durationSeconds,
                    sizeLabel = o.optString("sizeLabel", "\u2014"),
                    credits = o.optInt("credits", V2AudioRepository.creditsFor(durationSeconds)).coerceAtLeast(1),
                    contentUri = o.optString("contentUri").ifBlank { null },
                    status = parseStatus(o.optString("status")),
                    progress = o.optInt("progress", 0).coerceIn(0, 100),
                    transcriptId = o.optLongOrNull("transcriptId"),
                    serverTranscriptId = o.optLongOrNull("serverTranscriptId"),
                    transcriptText = o.optString("transcriptText", ""),
                    summaryText = o.optString("summaryText", ""),
                    keyPointsText = o.optString("keyPointsText", ""),
                    decisionsText = o.optString("decisionsText", ""),
                    nextStepsText = o.optString("nextStepsText", ""),
                    followupText = o.optString("followupText", ""),
                    coachText = o.optString("coachText", ""),
                    dealText = o.optString("dealText", ""),
                    speakerText = o.optString("speakerText", ""),
                    lastError = o.optString("lastError").ifBlank { null },
                    processedAt = o.optLong("processedAt", 0L),
                    synced = o.optBoolean("synced", false),
                    jobId = o.optLongOrNull("jobId"),
                    serverCandidateId = o.optString("serverCandidateId").ifBlank { null }
                )
            }
            // Keeps the first item for each id, so the result can be shorter than the stored
            // count.
            out.distinctBy { it.id }
        }.getOrElse {
            // Corrupt cache: drop the stored items and reset the count.
            prefs(context).edit()
                .remove(KEY_ITEMS)
                .putInt(KEY_COUNT, 0)
                .apply()
            emptyList()
        }
    }

    @Synchronized
    @Throws(JSONException::class)
    fun save(context: Context, items: List<V2AudioItem>) {
        // Deduplication keeps the first item per id before the cap; e.g. 1,600 items holding 50
        // repeated ids leave 1,550, of which 1,500 are saved.
        val merged = items.distinctBy { it.id }.take(MAX_ITEMS)
        if (merged.isEmpty()) {
            return // Keep the last saved scan when there is nothing to save.
        }
        val arr = JSONArray()
        merged.forEach { item ->
            arr.put(JSONObject().apply {
                put("id", item.id)
                put("name", item.name)
                put("path", item.path)
                put("timeLabel", item.timeLabel)
                put("durationLabel", item.durationLabel)
                put("durationSeconds", item.durationSeconds.coerceAtLeast(1))
                put("sizeLabel", item.sizeLabel)
                put("credits", item.credits.coerceAtLeast(1))
                // Null is written as an empty string, which load turns back into null through
                // ifBlank; lastError and serverCandidateId follow the same rule.
                put("contentUri", item.contentUri.orEmpty())
                put("status", item.status.name)
                put("progress", item.progress.coerceIn(0, 100))
                // Ids are written only when positive, matching optLongOrNull, which reads absent
                // or non-positive values as null.
                item.transcriptId?.let { if (it > 0L) put("transcriptId", it) }
                item.serverTranscriptId?.let { if (it > 0L) put("serverTranscriptId", it) }
                // Each of the nine text fields is cut to MAX_TEXT characters to bound the size of
                // the stored string.
                put("transcriptText", item.transcriptText.take(MAX_TEXT))
                put("summaryText", item.summaryText.take(MAX_TEXT))
                put("keyPointsText", item.keyPointsText.take(MAX_TEXT))
                put("decisionsText", item.decisionsText.take(MAX_TEXT))
                put("nextStepsText", item.nextStepsText.take(MAX_TEXT))
                put("followupText", item.followupText.take(MAX_TEXT))
                put("coachText", item.coachText.take(MAX_TEXT))
                put("dealText", item.dealText.take(MAX_TEXT))
                put("speakerText", item.speakerText.take(MAX_TEXT))
                put("lastError", item.lastError.orEmpty())
                put("processedAt", item.processedAt)
                put("synced", item.synced)
                item.jobId?.let { if (it > 0L) put("jobId", it) }
                put("serverCandidateId", item.serverCandidateId.orEmpty())
            })
        }
        // The count comes from the same merged list as the JSON, so the two agree after a save;
        // apply commits in the background.
        prefs(context).edit()
            .putString(KEY_ITEMS, arr.toString())
            .putInt(KEY_COUNT, merged.size)
            .apply()
    }

    /**
     * valueOf throws on an unknown or empty name, which is mapped to NOT_PROCESSED.
     */
    private fun parseStatus(raw: String): V2AudioStatus = runCatching { V2AudioStatus.valueOf(raw) }.getOrDefault(V2AudioStatus.NOT_PROCESSED)

    /**
     * Absent keys, JSON null, values that do not parse as a number, and values of zero or below
     * all read as null.
     */
    private fun JSONObject.optLongOrNull(name: String): Long? = if (!has(name) || isNull(name)) null else optLong(name, 0L).takeIf { it > 0L }
}
