/*
 * Pairs a raised objection with a counter suggestion, each defaulting to empty.
 */
package app.telnetia.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Objection(
  val raised: String = "",
  @Json(name = "counter_suggestion") val counterSuggestion: String = "",
)
