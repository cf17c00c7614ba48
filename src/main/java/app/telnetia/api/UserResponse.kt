/*
 * Models a user reply where only ok is required; each other field takes its default when absent.
 */
package app.telnetia.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UserResponse(
    val ok: Boolean,
    @Json(name = "user_id") val userId: Long = 0,
    val email: String? = null,
    val tier: String = "basic",
    val balance: Int = 0,
    @Json(name = "email_verified") val emailVerified: Boolean = false,
)
