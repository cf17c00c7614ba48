/*
 * Response holding a list of play packs and a test-mode flag that defaults to false.
 */
package app.telnetia.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PlayPacksResponse(
  val packs: List<PlayPack>,
  @Json(name = "test_mode") val testMode: Boolean = false,
)
