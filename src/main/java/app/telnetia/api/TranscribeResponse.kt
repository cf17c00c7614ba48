/*
 * Holds one transcription reply for Moshi: only ok is required, every other field has a default,
 * and snake_case keys map through the @Json names.
 */
package app.telnetia.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TranscribeResponse(
    val ok: Boolean,
    val transcript: String = "",
    val summary: String? = null,
    val language: String = "unknown",
    @Json(name = "duration_seconds") val durationSeconds: Int = 0,
    @Json(name = "credits_charged") val creditsCharged: Int = 0,
    @Json(name = "balance_remaining") val balanceRemaining: Int = 0,
    @Json(name = "transcript_id") val transcriptId: Long? = null,
    val error: String? = null,
)
