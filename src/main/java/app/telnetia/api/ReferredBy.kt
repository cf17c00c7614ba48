/*
 * Identifies a referring user, with defaults for an absent id or name.
 */
package app.telnetia.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ReferredBy(
    @Json(name = "user_id") val userId: Long = 0L,
    val name:    String? = null,
)
