/*
 * Wraps TelnetiaMegaClient calls for the v2 screens. Each public suspend method builds a JSON
 * request string, passes it to the client on the IO dispatcher and parses the response text with
 * org.json. Any thrown error becomes an Outcome.Err whose code comes from parseCode. estimate
 * works only with items that carry a serverCandidateId, and confirmJobs takes candidate id
 * strings, while queue, nextJob, getJobResult and the analytics and generic get and post helpers
 * read other endpoints. The object keeps no state between calls. userMessage turns an Err into
 * display text by checking its code and message in a fixed order.
 */
package app.telnetia.ui.v2

import android.content.Context
import app.telnetia.core.TelnetiaMegaClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Thin bridge from v2 screens to [app.telnetia.core.TelnetiaMegaClient].
 *
 * Every call is wrapped on `Dispatchers.IO`; the caller is responsible
 * for posting the result back to the main thread.
 *
 * Returns sealed [Outcome]s instead of throwing so `when` over the
 * result is exhaustive and screens can render Ok / Error branches
 * without try/catch in the UI tree.
 */
object V2BackendBridge {

    /**
     * Err.code is the HTTP status found by parseCode, -1 when none is found, or 0 for local checks
     * that return before any request is sent.
     */
    sealed class Outcome<out T> {
        data class Ok<T>(val value: T) : Outcome<T>()
        data class Err(val code: Int, val message: String) : Outcome<Nothing>()
    }

    /**
     * total falls back to the sum of perFile when the server sends no total, and balance is -1
     * when no balance field is present.
     */
    data class EstimateResult(
        val total: Int,
        val balance: Int,
        val perFile: Map<String, Int>, // candidate key → cost
    )

    /**
     * Build the sync payload from the given items and post it; returns
     * the `candidates` array of the response.
     */
    suspend fun syncCandidates(
        ctx: Context,
        items: List<V2AudioItem>,
    ): Outcome<JSONArray> = withContext(Dispatchers.IO) {
        try {
            val candidates = JSONArray().also { arr ->
                items.forEach { audio ->
                    arr.put(
                        JSONObject().apply {
                            // client_id and uri both carry the local item id, and folder and
                            // folder_name both carry its path.
                            put("client_id", audio.id)
                            put("uri", audio.id)
                            put("display_name", audio.name)
                            put("folder", audio.path)
                            put("folder_name", audio.path)
                            // Seconds become milliseconds as a Long, for example 185 becomes
                            // 185000.
                            put("duration_ms", audio.durationSeconds * 1000L)
                            // The size is recovered from the display label, for example "2.3 MB"
                            // becomes 2411724 bytes.
                            put("size_bytes", parseSizeBytes(audio.sizeLabel))
                            put("mime_type", guessMime(audio.name))
                        },
                    )
                }
            }
            val resp = TelnetiaMegaClient.syncCandidates(ctx, candidates.toString())
            // A response without a candidates array still counts as success and yields an empty
            // array.
            val arr = JSONObject(resp).optJSONArray("candidates") ?: JSONArray()
            Outcome.Ok(arr)
        } catch (e: Throwable) {
            Outcome.Err(parseCode(e), e.message ?: "sync retrying")
        }
    }

    suspend fun estimate(
        ctx: Context,
        items: List<V2AudioItem>,
    ): Outcome<EstimateResult> = withContext(Dispatchers.IO) {
        try {
            // The server candidate ids of the selected items; TelnetiaMegaClient sends them as
            // the `files` array of the estimate request.
            val body = JSONArray().also { arr ->
                items.forEach { audio ->
                    val id = audio.serverCandidateId?.trim()?.toLongOrNull()
                    // " 42 " is sent as the number 42 and "abc" as the string "abc"; "0" or "-5"
                    // fail the positive test and are sent as their raw, untrimmed strings, while
                    // null or blank ids are dropped.
                    if (id != null && id > 0L) arr.put(id)
                    else if (!audio.serverCandidateId.isNullOrBlank()) {
                        // Non-numeric server ids are forwarded verbatim.
                        arr.put(audio.serverCandidateId)
                    }
                }
            }
            // When no selected item has a server id, the method returns code 0 and makes no
            // network call.
            if (body.length() == 0) {
                return@withContext Outcome.Err(
                    code = 0,
                    message = "Selected audio not yet synced. Tap Refresh and try again.",
                )
            }
            val resp = TelnetiaMegaClient.estimateCredits(ctx, body.toString())
            val json = JSONObject(resp)
            val perFile = mutableMapOf<String, Int>()
            // Per-file costs come as `items` or `files`; each row is keyed
            // by candidate_id, then client_id, then its index.
            val itemsArr = json.optJSONArray("items") ?: json.optJSONArray("files")
            if (itemsArr != null) {
                for (i in 0 until itemsArr.length()) {
                    val row = itemsArr.getJSONObject(i)
                    // For example, a row {"candidate_id": 42, "credits": 3} is stored as "42" ->
                    // 3, and a row with neither id field is keyed by its position, such as "0".
                    val key = when {
                        row.has("candidate_id") -> row.opt("candidate_id")?.toString() ?: "$i"
                        row.has("client_id") -> row.opt("client_id")?.toString() ?: "$i"
                        else -> "$i"
                    }
                    // estimated_credits wins over credits, and a row with neither counts as 0.
                    perFile[key] = row.optInt("estimated_credits", row.optInt("credits", 0))
                }
            }
            // Balance may arrive under several names; -1 when none is present.
            val balance = json.optInt(
                "current_balance",
                json.optInt(
                    "available_balance",
                    json.optInt("balance", json.optInt("wallet_balance", -1)),
                ),
            )
            // Without total_credits the total is the sum of the per-file costs, for example {"42":
            // 3, "43": 5} gives 8.
            val total = json.optInt("total_credits", perFile.values.sum())
            Outcome.Ok(EstimateResult(total = total, balance = balance, perFile = perFile))
        } catch (e: Throwable) {
            Outcome.Err(parseCode(e), e.message ?: "estimate failed")
        }
    }

    suspend fun confirmJobs(
        ctx: Context,
        candidateIds: List<String>,
    ): Outcome<JSONObject> = withContext(Dispatchers.IO) {
        try {
            // Numeric ids are sent as numbers, any other non-blank id as
            // its trimmed string.
            val body = JSONArray().also { arr ->
                candidateIds.forEach { ref ->
                    val trimmed = ref.trim()
                    val n = trimmed.toLongOrNull()
                    // " 17 " is sent as 17, "abc" as "abc", and "0" as the string "0"; blank
                    // entries are dropped.
                    if (n != null && n > 0L) arr.put(n) else if (trimmed.isNotBlank()) arr.put(trimmed)
                }
            }
            // An empty id list returns code 0 without calling the server.
            if (body.length() == 0) {
                return@withContext Outcome.Err(
                    code = 0,
                    message = "Nothing to process. Select audio and try again.",
                )
            }
            val resp = TelnetiaMegaClient.confirmJobs(ctx, body.toString())
            Outcome.Ok(JSONObject(resp))
        } catch (e: Throwable) {
            Outcome.Err(parseCode(e), e.message ?: "confirm failed")
        }
    }

    suspend fun queue(ctx: Context): Outcome<JSONArray> =
        withContext(Dispatchers.IO) {
            try {
                val resp = TelnetiaMegaClient.queue(ctx)
                // A response without a jobs array yields an empty array, not an error.
                val arr = JSONObject(resp).optJSONArray("jobs") ?: JSONArray()
                Outcome.Ok(arr)
            } catch (e: Throwable) {
                Outcome.Err(parseCode(e), e.message ?: "queue failed")
            }
        }

    suspend fun nextJob(ctx: Context): Outcome<JSONObject?> =
        withContext(Dispatchers.IO) {
            try {
                val resp = TelnetiaMegaClient.nextJob(ctx)
                val obj = JSONObject(resp)
                // A response without job_id is treated as having no job and gives Ok(null), which
                // screens can tell apart from an Err.
                if (!obj.has("job_id")) Outcome.Ok(null) else Outcome.Ok(obj)
            } catch (e: Throwable) {
                Outcome.Err(parseCode(e), e.message ?: "next-job failed")
            }
        }

    suspend fun analyticsMe(ctx: Context): Outcome<JSONObject> =
        withContext(Dispatchers.IO) {
            try {
                Outcome.Ok(JSONObject(TelnetiaMegaClient.get(ctx, "/api/mobile/analytics/me")))
            } catch (e: Throwable) {
                Outcome.Err(parseCode(e), e.message ?: "analytics failed")
            }
        }

    suspend fun analyticsTimeseries(ctx: Context, days: Int): Outcome<JSONArray> =
        withContext(Dispatchers.IO) {
            try {
                // days is put into the query string exactly as given.
                val resp = TelnetiaMegaClient.get(ctx, "/api/mobile/analytics/me/timeseries?days=$days")
                Outcome.Ok(JSONObject(resp).optJSONArray("series") ?: JSONArray())
            } catch (e: Throwable) {
                Outcome.Err(parseCode(e), e.message ?: "timeseries failed")
            }
        }

    suspend fun analyticsLanguages(ctx: Context): Outcome<JSONObject> =
        withContext(Dispatchers.IO) {
            try {
                Outcome.Ok(JSONObject(TelnetiaMegaClient.get(ctx, "/api/mobile/analytics/me/languages")))
            } catch (e: Throwable) {
                Outcome.Err(parseCode(e), e.message ?: "languages failed")
            }
        }

    /**
     * path is passed to the client unchanged, and the fallback error message includes it.
     */
    suspend fun getJson(ctx: Context, path: String): Outcome<JSONObject> =
        withContext(Dispatchers.IO) {
            try {
                Outcome.Ok(JSONObject(TelnetiaMegaClient.get(ctx, path)))
            } catch (e: Throwable) {
                Outcome.Err(parseCode(e), e.message ?: "GET $path failed")
            }
        }

    /**
     * Detail of a processed job from `GET /api/mobile/jobs/{job_id}`,
     * normalised into a small [JobResult]. Blank optional strings
     * become null; a missing `result` object becomes an empty one.
     */
    data class JobResult(
        val jobId: String,
        val status: String,
        val transcript: String,
        val summary: String,
        val keyPoints: List<String>,
        val decisions: List<String>,
        val nextSteps: List<String>,
        val result: JSONObject,
        val language: String?,
        val confidence: String?,
        val errorMessage: String?,
        val completedAt: String?,
    )

    suspend fun getJobResult(ctx: Context, jobId: String): Outcome<JobResult> =
        withContext(Dispatchers.IO) {
            try {
                // jobId is inserted into the path as given.
                val resp = TelnetiaMegaClient.get(ctx, "/api/mobile/jobs/$jobId")
                val json = JSONObject(resp)
                // Returns an empty list when the key is missing, and optString turns non-string
                // elements into their text form.
                fun arrStr(key: String): List<String> {
                    val arr = json.optJSONArray(key) ?: return emptyList()
                    return buildList { for (i in 0 until arr.length()) add(arr.optString(i)) }
                }
                val nested = json.optJSONObject("result") ?: JSONObject()
                Outcome.Ok(
                    JobResult(
                        jobId = json.optString("job_id"),
                        status = json.optString("status"),
                        transcript = json.optString("transcript"),
                        summary = json.optString("summary"),
                        keyPoints = arrStr("key_points"),
                        decisions = arrStr("decisions"),
                        nextSteps = arrStr("next_steps"),
                        result = nested,
                        language = json.optString("language").takeIf { it.isNotBlank() },
                        confidence = json.optString("confidence").takeIf { it.isNotBlank() },
                        errorMessage = json.optString("error_message").takeIf { it.isNotBlank() },
                        completedAt = json.optString("completed_at").takeIf { it.isNotBlank() },
                    ),
                )
            } catch (e: Throwable) {
                Outcome.Err(parseCode(e), e.message ?: "job result fetch failed")
            }
        }

    suspend fun postJson(
        ctx: Context,
        path: String,
        body: JSONObject,
    ): Outcome<JSONObject> = withContext(Dispatchers.IO) {
        try {
            Outcome.Ok(JSONObject(TelnetiaMegaClient.postJson(ctx, path, body.toString())))
        } catch (e: Throwable) {
            Outcome.Err(parseCode(e), e.message ?: "POST $path failed")
        }
    }

    /**
     * Only messages containing "HTTP <digits>:" give a status, for example "HTTP 402: payment
     * required" gives 402; a null message, a message without that pattern, or digits too large for
     * an Int give -1.
     */
    private fun parseCode(t: Throwable): Int {
        val m = t.message.orEmpty()
        val match = Regex("HTTP (\\d+):").find(m) ?: return -1
        return match.groupValues[1].toIntOrNull() ?: -1
    }

    /**
     * Takes the first number-and-unit match, ignoring case, and uses 1024-based multiples: "820
     * KB" gives 839680, "12 B" gives 12, and a label with no match gives 0.
     */
    private fun parseSizeBytes(label: String): Long {
        // Expected formats: "2.3 MB", "820 KB", "1.1 GB", "12 MB"
        val re = Regex("([0-9]+(?:\\.[0-9]+)?)\\s*([KMG]?B)", RegexOption.IGNORE_CASE)
        val m = re.find(label) ?: return 0L
        val mant = m.groupValues[1].toDoubleOrNull() ?: return 0L
        val unit = m.groupValues[2].uppercase()
        val mult = when (unit) {
            "KB" -> 1024L
            "MB" -> 1024L * 1024L
            "GB" -> 1024L * 1024L * 1024L
            else -> 1L
        }
        return (mant * mult).toLong()
    }

    /**
     * Checks for units by substring, gb first, and reads the first run of digits and dots, so
     * "1.2.3 MB" fails to parse and gives 0; results are clamped at 0.
     */
    private fun sizeBytesFromLabel(label: String): Long {
        val cleaned = label.trim().lowercase()
        val multiplier = when {
            cleaned.contains("gb") -> 1024L * 1024L * 1024L
            cleaned.contains("mb") -> 1024L * 1024L
            cleaned.contains("kb") -> 1024L
            else -> 1L
        }
        val number = Regex("[\\d.]+").find(cleaned)?.value?.toDoubleOrNull() ?: return 0L
        return (number * multiplier).toLong().coerceAtLeast(0L)
    }

    private fun guessMime(name: String): String {
        val ext = name.substringAfterLast('.', "").lowercase()
        return when (ext) {
            "mp3" -> "audio/mpeg"
            "wav" -> "audio/wav"
            "m4a", "mp4" -> "audio/mp4"
            "aac" -> "audio/aac"
            "ogg", "opus" -> "audio/ogg"
            "flac" -> "audio/flac"
            else -> "audio/*"
        }
    }
}

/**
 * Maps API/network failures to short, user-facing copy.
 */
fun V2BackendBridge.Outcome.Err.userMessage(): String {
    // Branches are checked top to bottom, so the first match wins: 401, 402, 403, 404, 408 and 504
    // are tested before any message text.
    return when {
        code == 401 -> "Please log in again."
        code == 402 -> "Not enough credits. Top up to continue."
        code == 403 -> "This action isn't allowed."
        code == 404 -> "Not found on server."
        code == 408 || code == 504 -> "Request timed out. Try again."
        // This keyword test comes before the 422, 429, 5xx, 0 and negative checks; for example,
        // estimate's local Err(0, "Selected audio not yet synced...") and an Err(-1, "sync
        // retrying") both show "Syncing selected audio...".
        message.contains("candidate", ignoreCase = true) ||
            message.contains("sync", ignoreCase = true) ||
            message.contains("Selected audio", ignoreCase = true) -> "Syncing selected audio..."

        code == 422 ->
            "Some selected audio was invalid. Scan again, then process."
        code == 429 -> "Too many requests. Please wait a moment."
        // For example, Err(503, "bad gateway") gives the hiccup text, but Err(503, "sync broke")
        // was already caught by the keyword test above.
        code in 500..599 -> "Audiora server hiccup. Please try again."
        // Zero marks a local check made before any request; its message is shown as is.
        code == 0 -> message
        // Negative means no HTTP status was received.
        code < 0 -> "Couldn't reach Audiora. Check your connection."

        // The remaining keyword checks are reached only for positive codes not handled above, such
        // as 400 or 409; for example, Err(400, "insufficient credit") gives the top-up text.
        message.contains("credit", ignoreCase = true) -> "Not enough credits. Top up to continue."
        message.contains("auth", ignoreCase = true) ||
            message.contains("login", ignoreCase = true) -> "Please log in again."

        message.contains("timeout", ignoreCase = true) -> "Request timed out. Try again."
        message.contains("network", ignoreCase = true) ||
            message.contains("connect", ignoreCase = true) ||
            message.contains("UnknownHost", ignoreCase = true) -> "Couldn't reach Audiora. Check your connection."

        else -> "Something went wrong: ${message.take(60)}"
    }
}
