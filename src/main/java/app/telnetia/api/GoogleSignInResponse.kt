package app.telnetia.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Result of a Google sign-in request. */
@JsonClass(generateAdapter = true)
data class GoogleSignInResponse(
    val ok: Boolean = false,
    val token: String? = null,
    @Json(name = "user_id") val userId: Long? = null,
    val email: String? = null,
    val name: String? = null,
    val balance: Int? = null,
    val created: Boolean = false,
    val linked: Boolean = false,
    val detail: String? = null
)
