package app.telnetia.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** Google Sign-In request carrying the Google ID token. */
@JsonClass(generateAdapter = true)
data class GoogleSignInRequest(
    @Json(name = "id_token") val idToken: String
)
