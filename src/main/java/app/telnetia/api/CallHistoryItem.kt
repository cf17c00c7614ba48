/*
 * Holds one call record decoded from JSON, with snake_case keys mapped to properties through the
 * @Json names.
 */
package app.telnetia.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Missing keys take the defaults below; only success probability, emotion and intent accept an
 * explicit null.
 */
@JsonClass(generateAdapter = true)
data class CallHistoryItem(
    @Json(name = "call_id") val callId: Long = 0L,
    val filename: String = "",
    @Json(name = "duration_s") val durationS: Int = 0,
    val status: String = "",
    @Json(name = "success_probability") val successProbability: Int? = null,
    val emotion: String? = null,
    val intent: String? = null,
    @Json(name = "created_at") val createdAt: String = "",
)
