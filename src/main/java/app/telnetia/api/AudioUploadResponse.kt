/*
 * Declares a Moshi data class whose fields all have defaults, so absent keys give ok true, zero
 * counts and an empty status.
 */
package app.telnetia.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AudioUploadResponse(
    val ok: Boolean = true,
    @Json(name = "job_id") val jobId: Long = 0,
    val status: String = "",
    @Json(name = "audio_sha256") val audioSha256: String? = null,
    @Json(name = "audio_bytes") val audioBytes: Long = 0,
    val detail: String? = null,
    val error: String? = null,
)
