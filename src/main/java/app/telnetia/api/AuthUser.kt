/*
 * Models the user inside an authentication reply, decoded by Moshi with defaults such as tier
 * "basic" for absent fields.
 */
package app.telnetia.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AuthUser(
    val id: Long = 0,
    val email: String? = null,
    val name: String? = null,
    val balance: Int = 0,
    val tier: String = "basic",
    @Json(name = "email_verified") val emailVerified: Boolean = false,
    @Json(name = "device_id") val deviceId: String? = null,
)
