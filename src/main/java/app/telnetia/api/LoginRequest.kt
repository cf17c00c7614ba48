package app.telnetia.api

import com.squareup.moshi.JsonClass

/** E-mail login body; both fields are required, as [LoginRequestJsonAdapter] reads and writes them. */
@JsonClass(generateAdapter = true)
data class LoginRequest(
    val email: String,
    val password: String,
)
