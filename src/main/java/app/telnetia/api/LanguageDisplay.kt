/*
 * Two optional strings that stay null when absent from the JSON.
 */
package app.telnetia.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LanguageDisplay(
  val source: String? = null,
  val output: String? = null,
)
