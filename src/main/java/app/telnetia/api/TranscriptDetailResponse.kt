/*
 * Holds one transcript as the API returns it, mapping snake_case JSON keys onto Kotlin properties;
 * only the summary may be null or absent.
 */
package app.telnetia.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TranscriptDetailResponse(
    val id: Long,
    val name: String,
    @Json(name = "transcript_text") val transcriptText: String,
    @Json(name = "summary_text") val summaryText: String?,
    @Json(name = "duration_seconds") val durationSeconds: Int,
    val language: String,
    @Json(name = "credits_charged") val creditsCharged: Int,
    @Json(name = "created_at") val createdAt: Long,
)
