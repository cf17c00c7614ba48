/*
 * Models an authentication reply that Moshi decodes, giving each absent field its default.
 */
package app.telnetia.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AuthResponse(
    val ok: Boolean = false,
    val token: String? = null,
    val user: AuthUser? = null,
    val detail: String? = null,
)
