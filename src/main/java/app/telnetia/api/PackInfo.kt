/*
 * Five required fields with no defaults; priceInr maps to the JSON key price_inr.
 */
package app.telnetia.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PackInfo(
  val id: Int,
  val name: String,
  val credits: Int,
  @Json(name = "price_inr") val priceInr: Int,
  val tier: String,
)
