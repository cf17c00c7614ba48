/*
 * Holds one call's result as JSON; @Json maps snake_case keys to properties, and every property
 * has a default, so any key may be absent.
 */
package app.telnetia.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CallResultResponse(
    @Json(name = "call_id") val callId: Long = 0L,
    val status: String = "",
    val error: String? = null,
    @Json(name = "duration_s") val durationS: Int = 0,
    val transcript: String = "",
    @Json(name = "transcription_provider") val transcriptionProvider: String? = null,
    val insights: CallInsights? = null,
)
