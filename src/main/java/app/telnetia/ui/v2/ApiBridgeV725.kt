/*
 * Fetches backend job progress and calls AI endpoints over HttpURLConnection, authenticating with
 * a bearer token from readAuthToken. That token comes from a session class found by reflection, or
 * else from SharedPreferences. fetchJobState turns loosely shaped JSON into a JobState, accepting
 * several alternative key names. callAiEndpoint posts a small JSON body and hands back the raw
 * response text. Each network method reads the token first, and returns null when there is no
 * token, on a non-2xx status or on any exception, always disconnecting in finally.
 */
package app.telnetia.ui.v2

import android.content.Context
import android.util.Log
import app.telnetia.util.SilentCatch
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import app.telnetia.util.TelnetiaDomain

object ApiBridgeV725 {

    private const val TAG = "ApiBridgeV725"

    /**
     * This is a getter, so it is re-read on every access. Trailing slashes are trimmed so that
     * paths starting with "/" never produce "//".
     */
    private val BASE_URL: String get() = TelnetiaDomain.API_BASE_URL.trimEnd('/')

    /**
     * pct is clamped to 0..100 and etaSec is not clamped. transcriptId is null unless a positive
     * id was found, and preview is an empty string rather than null when absent.
     */
    data class JobState(
        val stage: String,
        val pct: Int,
        val etaSec: Int,
        val transcriptId: Long? = null,
        val preview: String? = null
    )

    /**
     * Upload audio for new pipeline job. Multipart upload isn't wired here, so this always returns null.
     */
    fun uploadAudioForJob(ctx: Context, audioId: String, name: String): String? {
        // Both outcomes return null. The try only decides which log message is written, depending
        // on whether the class can be loaded.
        return try {
            // Try to use existing ApiClient if available
            val apiClientClass = Class.forName("app.telnetia.api.ApiClient")
            val instance = apiClientClass.declaredFields.firstOrNull {
                it.name == "api" || it.name == "INSTANCE"
            }
            Log.i(TAG, "ApiClient class found but multipart upload requires direct integration")
            null
        } catch (e: Throwable) {
            Log.i(TAG, "ApiClient not reachable: ${e.message}")
            null
        }
    }

    /**
     * Poll job state via GET /api/mobile/jobs/{job_id} using HttpURLConnection.
     */
    fun fetchJobState(ctx: Context, jobId: String): JobState? {
        val token = readAuthToken(ctx) ?: return null
        val url = URL("$BASE_URL/api/mobile/jobs/$jobId")
        var conn: HttpURLConnection? = null
        return try {
            conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                setRequestProperty("Authorization", "Bearer $token")
                connectTimeout = 8000
                readTimeout = 10000
            }
            // Reading responseCode is what sends the request. The early return still runs the
            // finally block, so the connection is disconnected.
            val code = conn.responseCode
            if (code !in 200..299) {
                Log.w(TAG, "fetchJobState($jobId) HTTP $code")
                return null
            }
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val root = JSONObject(body)
            // Fields are looked up at the top level first, then inside "result" or "data". For
            // example, {"status":"Uploading","data":{"progress":40}} gives stage "uploading" and
            // pct 40, and a progress of 150 is clamped to 100.
            val result = root.optJSONObject("result") ?: root.optJSONObject("data") ?: JSONObject()
            JobState(
                stage = normalizeStage(
                    root.optString("stage",
                        root.optString("status",
                            result.optString("status", "unknown")))
                ),
                pct = root.optInt("progress",
                    root.optInt("progress_pct",
                        root.optInt("pct",
                            result.optInt("progress", 0)))).coerceIn(0, 100),
                etaSec = root.optInt("eta_sec",
                    root.optInt("etaSec",
                        result.optInt("eta_sec", 0))),
                transcriptId = firstPositiveLong(
                    root, result,
                    "transcript_id", "transcriptId", "call_id", "id"
                ).takeIf { it > 0 },
                preview = root.optString("preview",
                    result.optString("preview", ""))
            )
        } catch (e: Throwable) {
            Log.w(TAG, "fetchJobState failed: ${e.message}")
            null
        } finally {
            conn?.disconnect()
        }
    }

    private fun firstPositiveLong(
        primary: JSONObject,
        secondary: JSONObject,
        vararg keys: String
    ): Long {
        // Keys are tried in the given order, and each key is checked in primary and then secondary
        // before the next key. For example, root {"id":7} with result {"transcript_id":42} yields
        // 42, because transcript_id is checked in both objects before id.
        for (key in keys) {
            val value = primary.optLong(key, -1L)
            if (value > 0L) return value
            val nested = secondary.optLong(key, -1L)
            if (nested > 0L) return nested
        }
        // Zero and negative values are treated the same as missing keys.
        return -1L
    }

    /**
     * Matching is by substring, top to bottom, with failures first, so "upload_failed" maps to
     * "failed". Unrecognised stages pass through lowercased.
     */
    private fun normalizeStage(raw: String): String {
        val s = raw.lowercase()
        return when {
            s.contains("fail") || s.contains("error") -> "failed"
            s.contains("upload") -> "uploading"
            s.contains("transcrib") -> "transcribing"
            // Order matters for mixed strings. For example, "validation complete" maps to
            // "verifying", because the validat check comes before complet.
            s.contains("analy") -> "analyzing"
            s.contains("summar") -> "summarizing"
            s.contains("validat") || s.contains("verify") -> "verifying"
            s.contains("complet") || s.contains("done") || s.contains("success") -> "completed"
            else -> s
        }
    }

    /**
     * POST /api/mobile/ai/{endpoint} with an optional {transcript_id}
     */
    fun callAiEndpoint(ctx: Context, endpoint: String, transcriptId: Long?): String? {
        val token = readAuthToken(ctx) ?: return null
        val url = URL("$BASE_URL/api/mobile/ai/$endpoint")
        var conn: HttpURLConnection? = null
        return try {
            conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Content-Type", "application/json")
                doOutput = true
                connectTimeout = 10000
                readTimeout = 30000
            }
            // When transcriptId is null or not positive, the body sent is just {}.
            val payload = JSONObject().apply {
                if (transcriptId != null && transcriptId > 0) put("transcript_id", transcriptId)
            }
            conn.outputStream.use { it.write(payload.toString().toByteArray()) }
            val code = conn.responseCode
            if (code !in 200..299) {
                Log.w(TAG, "$endpoint HTTP $code")
                return null
            }
            // The response body is returned unparsed, so callers must interpret the JSON
            // themselves.
            conn.inputStream.bufferedReader().use { it.readText() }
        } catch (e: Throwable) {
            Log.w(TAG, "callAiEndpoint($endpoint) failed: ${e.message}")
            null
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Reads the auth token from a SessionManager via reflection, falling back to SharedPreferences.
     */
    private fun readAuthToken(ctx: Context): String? {
        // Candidates are tried in this order, and the first non-blank token found wins.
        val sessionCandidates = listOf(
            "app.telnetia.session.SessionManager",
            "app.telnetia.auth.SessionManager",
            "app.telnetia.SessionManager"
        )
        for (cls in sessionCandidates) {
            try {
                val klass = Class.forName(cls)
                // The instance is taken from a static INSTANCE field first, then from
                // getInstance(Context), then from getInstance(). If none of these works, the next
                // candidate class is tried.
                val instance = (try {
                    klass.getField("INSTANCE").get(null)
                } catch (_: Throwable) { null })
                    ?: (try {
                        klass.getDeclaredMethod("getInstance", Context::class.java).invoke(null, ctx)
                    } catch (_: Throwable) { null })
                    ?: (try { klass.getDeclaredMethod("getInstance").invoke(null) }
                        catch (_: Throwable) { null })
                    ?: continue
                val tokenAccessors = listOf("getToken", "getAuthToken", "getAccessToken", "token")
                for (acc in tokenAccessors) {
                    try {
                        // getDeclaredMethod only finds methods declared on this exact class, not
                        // inherited ones. isAccessible allows private accessors to be invoked.
                        val m = klass.getDeclaredMethod(acc)
                        m.isAccessible = true
                        val v = m.invoke(instance)?.toString()
                        // A blank result does not stop the search; the next accessor, and then the
                        // field names, are tried.
                        if (!v.isNullOrBlank()) return v
                    } catch (e: Throwable) {
                        SilentCatch.record(e)
                    }
                }
                val fieldNames = listOf("token", "authToken", "accessToken")
                for (fn in fieldNames) {
                    try {
                        val f = klass.getDeclaredField(fn)
                        f.isAccessible = true
                        val v = f.get(instance)?.toString()
                        if (!v.isNullOrBlank()) return v
                    } catch (e: Throwable) {
                        SilentCatch.record(e)
                    }
                }
            } catch (e: Throwable) {
                // A missing class or any other reflection failure is recorded and skipped, so the
                // loop moves on to the next candidate.
                SilentCatch.record(e)
            }
        }
        // SharedPreferences fallback
        val prefs = ctx.getSharedPreferences("telnetia_session", Context.MODE_PRIVATE)
        val keys = listOf("auth_token", "token", "access_token", "jwt")
        for (k in keys) {
            val v = prefs.getString(k, null)
            if (!v.isNullOrBlank()) return v
        }
        Log.w(TAG, "no auth token found")
        return null
    }
}
