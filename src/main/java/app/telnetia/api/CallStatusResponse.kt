package app.telnetia.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Status only - does NOT include transcript or insights.
 */
@JsonClass(generateAdapter = true)
data class CallStatusResponse(
    @Json(name = "call_id") val callId: Long = 0L,
    val status: String = "",
    val error: String? = null,
    @Json(name = "duration_s") val durationS: Int = 0,
    val provider: String? = null,
    @Json(name = "created_at") val createdAt: String? = null,
    @Json(name = "completed_at") val completedAt: String? = null,
)
