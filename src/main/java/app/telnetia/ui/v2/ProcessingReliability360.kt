/*
 * Ranks audio items for processing, decides whether a failed processing job retries and after what
 * delay, keeps a 0–100 health score, and checks audio integrity and server results. decideRetry
 * sorts the error code into retryable or terminal, estimates health from the job's attempt
 * counters, and passes both to adaptiveDelayMs for the backoff. Terminal codes get a user message
 * from safeHint instead. The caller holds the health score and updates it through
 * healthAfterFailure and healthAfterSuccess. checksum and reconcileServer run on the IO dispatcher
 * and report outcomes as result objects.
 */
package app.telnetia.ui.v2

import android.content.Context
import android.net.Uri
import android.util.Log
import app.telnetia.TelnetiaApplication
import app.telnetia.api.ApiClient
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ProcessingReliability360 {
    private const val TAG = "ProcReliability360"

    /**
     * Baseline attempt count, used by inferredHealthScore to penalize jobs allowed more attempts
     * than this.
     */
    const val MIN_ATTEMPTS = 3
    private const val MAX_ATTEMPTS_NORMAL = 5
    private const val MAX_ATTEMPTS_NETWORK = 6

    data class RetryDecision(
        val retryable: Boolean,
        val delayMs: Long,
        val finalFailure: Boolean,
        val maxAttempts: Int,
        val profile: String,
        val hint: String,
        val confidence: Double
    )

    data class ChecksumResult(val ok: Boolean, val sha256: String? = null, val reason: String? = null)
    data class ServerReconcileResult(val status: String, val message: String)

    /**
     * Adds independent boosts into one score. Selection (10,000) outweighs every other boost
     * combined (at most 4,300). Example: selected, index 2, 300 s, not failed, 5 credits gives
     * 10,000 + 998 + 900 + 95 = 11,993.
     */
    fun priorityFor(item: V2AudioItem, index: Int): Int {
        val selectedBoost = if (V2AudioRepository.selectedIds.contains(item.id)) 10_000 else 0
        val orderBoost = (1_000 - index.coerceAtLeast(0)).coerceAtLeast(0)
        val shortBoost = (1_200 - item.durationSeconds.coerceAtLeast(0)).coerceIn(0, 1_200)
        val failedBoost = if (item.status == V2AudioStatus.FAILED) 2_000 else 0
        val creditBoost = (100 - item.credits.coerceAtLeast(0)).coerceIn(0, 100)
        return selectedBoost + failedBoost + orderBoost + shortBoost + creditBoost
    }

    /**
     * Items of 1,800 s or longer, or costing 20 or more credits, get 6 attempts; all others get 5.
     */
    fun maxAttemptsFor(item: V2AudioItem): Int {
        val longOrExpensive = item.durationSeconds >= 30 * 60 || item.credits >= 20
        return if (longOrExpensive) MAX_ATTEMPTS_NETWORK else MAX_ATTEMPTS_NORMAL
    }

    /**
     * The attempt limit here comes from the error code, not from maxAttemptsFor. A retry needs a
     * retryable code, attempt below that limit, and confidence of at least 0.7.
     */
    fun decideRetry(job: ProcessingJobV2, errorCode: String, safeMessage: String, attempt: Int): RetryDecision {
        val code = errorCode.lowercase(Locale.ROOT)
        // Transient failures get one extra attempt.
        val maxAttempts = if (code in setOf(
                "network_timeout",
                "network_down",
                "server_busy",
                "unknown",
                "no_transcript_id"
            )
        ) MAX_ATTEMPTS_NETWORK else MAX_ATTEMPTS_NORMAL
        // These codes end as finalFailure on any attempt.
        val nonRetryable = code in setOf(
            "wallet_low",
            "auth_expired",
            "file_too_large",
            "unsupported_format",
            "file_gone",
            "checksum_mismatch",
            "checksum_unavailable"
        )
        // Branch order matters: terminal codes are checked first. "no_transcript_id" matches no
        // substring and falls to 0.8.
        val confidence = when {
            nonRetryable -> 0.96
            code.contains("network") -> 0.91
            code.contains("server") -> 0.88
            code == "unknown" -> 0.72
            else -> 0.8
        }
        val retryable = !nonRetryable && attempt < maxAttempts && confidence >= 0.7
        val health = inferredHealthScore(job)
        val delay = if (retryable) adaptiveDelayMs(code, attempt, job.id, health) else 0L
        // "no_transcript_id" is the code here that reaches result_reconciliation.
        val profile = when {
            nonRetryable -> "terminal_isolation"
            code.contains("network") -> "network_backoff"
            code.contains("server") -> "server_pressure_backoff"
            code.contains("transcript") -> "result_reconciliation"
            else -> "cautious_retry"
        }
        // The hint shows whole seconds, at least 1: a 12,500 ms delay shows "12s".
        return RetryDecision(
            retryable = retryable,
            delayMs = delay,
            finalFailure = !retryable,
            maxAttempts = maxAttempts,
            profile = profile,
            hint = if (retryable) "Adaptive retry scheduled in ${maxOf(1L, delay / 1000)}s · profile $profile · confidence ${"%.2f".format(confidence)}" else safeHint(code, safeMessage),
            confidence = confidence
        )
    }

    /**
     * Unlisted codes show the caller's message, cut to 180 characters, or a default when it is
     * blank.
     */
    fun safeHint(code: String, message: String): String = when (code.lowercase(Locale.ROOT)) {
        "wallet_low" -> "Wallet needs credits before retry. Job is preserved."
        "auth_expired" -> "Session needs sign-in before retry. Job is preserved."
        "file_gone" -> "Audio file is no longer accessible. Re-scan after restoring the file."
        "checksum_mismatch" -> "Audio changed after enqueue. Re-scan to avoid processing the wrong file."
        "checksum_unavailable" -> "Audio could not be opened for integrity validation."
        "file_too_large" -> "File is too large for automatic retry."
        "unsupported_format" -> "Audio format is unsupported. Convert the file and retry."
        else -> message.take(180).ifBlank { "Retry stopped safely. Job is preserved in Queue." }
    }

    /**
     * Example: 2 attempts and maxAttempts 6 give 100 - 24 - 12 = 64. The result never drops below
     * 25.
     */
    private fun inferredHealthScore(job: ProcessingJobV2): Int {
        val penalty = job.attempts.coerceAtLeast(0) * 12
        val riskPenalty = (job.maxAttempts - MIN_ATTEMPTS).coerceAtLeast(0) * 4
        return (100 - penalty - riskPenalty).coerceIn(25, 100)
    }

    /**
     * Each later attempt takes 3 more points. Example: previous 90, network_timeout on attempt 3
     * gives 90 - 8 - 6 = 76. Checksum codes subtract 100, so the score always reaches 0.
     */
    fun healthAfterFailure(previous: Int, code: String, attempt: Int): Int {
        val big = when (code.lowercase(Locale.ROOT)) {
            "checksum_mismatch",
            "checksum_unavailable" -> 100
            "wallet_low",
            "auth_expired" -> 18
            "file_too_large",
            "unsupported_format",
            "file_gone" -> 35
            "network_down",
            "network_timeout" -> 8
            "server_busy" -> 10
            "no_transcript_id" -> 14
            "unknown" -> 14
            else -> 16
        }
        return (previous - big - ((attempt.coerceAtLeast(1) - 1) * 3)).coerceIn(0, 100)
    }

    /**
     * Success adds 15 and lifts any lower score to at least 70: 20 becomes 70, 90 becomes 100.
     */
    fun healthAfterSuccess(previous: Int): Int = (previous + 15).coerceIn(70, 100)

    private fun adaptiveDelayMs(code: String, attempt: Int, jobId: String, healthScore: Int): Long {
        val base = when {
            code.contains("network") -> 12_000L
            code.contains("server") -> 20_000L
            code.contains("transcript") -> 10_000L
            else -> 15_000L
        }
        // A lower health score stretches the delay by up to 1.8×.
        val healthMultiplier = when {
            healthScore >= 85 -> 1.0
            healthScore >= 60 -> 1.35
            else -> 1.8
        }
        // The delay doubles per attempt from 1× at attempt 1 and stops at 32× from attempt 6.
        // Attempts of 0 or less also give 1×.
        val exp = 1L shl (attempt - 1).coerceIn(0, 5)
        // The jitter comes from the job id hash, so one job always gets the same offset of roughly
        // 0.5–4.5 s.
        val jitter = (abs(jobId.hashCode()) % 4_000L) + 500L
        // Example: network error, attempt 3, health 64 gives 12,000 × 4 × 1.35 = 64,800 ms plus
        // jitter. The total is capped at 5 minutes.
        return minOf(5 * 60_000L, (base * exp * healthMultiplier).toLong() + jitter)
    }

    suspend fun checksum(context: Context, item: V2AudioItem): ChecksumResult = withContext(Dispatchers.IO) {
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            val uriStr = item.contentUri ?: item.path
            val input = when {
                uriStr.startsWith("content://") -> context.contentResolver.openInputStream(Uri.parse(uriStr))
                else -> {
                    val file = File(uriStr)
                    if (file.exists() && file.canRead()) file.inputStream() else null
                }
            } ?: return@withContext ChecksumResult(false, reason = "Audio file cannot be opened for checksum.")
            input.use {
                val buffer = ByteArray(64 * 1024)
                // The file is streamed in 64 KiB chunks, so large audio is never loaded whole into
                // memory.
                while (true) {
                    val read = it.read(buffer)
                    // A read of 0 ends the loop the same way as end of stream (-1).
                    if (read <= 0) break
                    digest.update(buffer, 0, read)
                }
            }
            // The digest is written as 64 lowercase hex characters.
            ChecksumResult(true, digest.digest().joinToString("") { "%02x".format(it) })
        } catch (t: Throwable) {
            Log.w(TAG, "checksum failed for ${item.name}: ${t.message}")
            ChecksumResult(false, reason = "Checksum failed: ${t.message ?: t.javaClass.simpleName}")
        }
    }

    suspend fun reconcileServer(context: Context, item: V2AudioItem, serverTranscriptId: Long?): ServerReconcileResult = withContext(Dispatchers.IO) {
        // The explicit id takes precedence over the item's stored id. A missing or non-positive id
        // means there is nothing on the server to check.
        val tid = serverTranscriptId ?: item.serverTranscriptId ?: 0L
        if (tid <= 0L) return@withContext ServerReconcileResult("local_only", "No server transcript id available; local transcript saved.")
        val app = context.applicationContext as? TelnetiaApplication
        val token = app?.prefs?.authToken?.takeIf { it.isNotBlank() }
        // Without a non-blank token, the transcript endpoint is skipped and only the backend job
        // result is checked.
        if (token != null) {
            try {
                val detail = ApiClient.api.getTranscriptDetail(ApiClient.authHeader(token), tid)
                if (detail.isSuccessful && detail.body() != null) return@withContext ServerReconcileResult("verified", "Server transcript verified.")
                // Other error codes and exceptions fall through to the job result check below.
                if (detail.code() == 404) return@withContext ServerReconcileResult("server_missing", "Server transcript not found.")
            } catch (t: Throwable) {
                Log.w(TAG, "transcript reconcile failed for $tid: ${t.message}")
            }
        }
        // Fall back to the backend job result when the transcript endpoint gave no answer.
        when (val result = V2BackendBridge.getJobResult(context, tid.toString())) {
            is V2BackendBridge.Outcome.Ok -> {
                // A blank status is reported as "pending". COMPLETED or DONE, in any case, or a
                // non-blank transcript counts as verified.
                val status = result.value.status.ifBlank { "pending" }
                if (status.equals("COMPLETED", true) || status.equals("DONE", true) || result.value.transcript.isNotBlank()) ServerReconcileResult("verified", "Server result verified.") else ServerReconcileResult("server_pending", "Server status: $status")
            }
            is V2BackendBridge.Outcome.Err -> ServerReconcileResult("check_failed", result.message.take(180))
        }
    }
}
