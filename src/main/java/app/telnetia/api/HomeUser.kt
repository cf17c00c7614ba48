/*
 * User record decoded from JSON; only email may be null, and email_verified maps to emailVerified.
 */
package app.telnetia.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class HomeUser(
    val id: Long,
    val email: String?,
    val tier: String,
    val balance: Int,
    @Json(name = "email_verified") val emailVerified: Boolean
)
