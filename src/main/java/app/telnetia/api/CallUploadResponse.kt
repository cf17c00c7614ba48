/*
 * Holds an upload reply; every property has a default, so missing keys fall back to 0L, an empty
 * string or null.
 */
package app.telnetia.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CallUploadResponse(
    @Json(name = "call_id") val callId: Long = 0L,
    val status: String = "",
    @Json(name = "size_bytes") val sizeBytes: Long = 0L,
    val detail: String? = null,
)
