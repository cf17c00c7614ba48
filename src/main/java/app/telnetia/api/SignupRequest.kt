/*
 * Signup payload with a required email and password, plus an optional name and device_id.
 */
package app.telnetia.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SignupRequest(
    val email:    String,
    val password: String,
    val name:     String? = null,
    @Json(name = "device_id") val deviceId: String? = null,
)
