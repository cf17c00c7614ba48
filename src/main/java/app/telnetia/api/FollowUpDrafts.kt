/*
 * Three string fields, email, whatsapp and sms, each defaulting to an empty string.
 */
package app.telnetia.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FollowUpDrafts(
    val email: String = "",
    val whatsapp: String = "",
    val sms: String = ""
)
