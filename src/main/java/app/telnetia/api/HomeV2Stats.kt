/*
 * Holds weekly call statistics read from JSON; missing keys fall back to zero or an empty list.
 */
package app.telnetia.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class HomeV2Stats(
  @Json(name = "total_calls_7d") val totalCalls7d: Int = 0,
  @Json(name = "delta_pct_vs_prev") val deltaPctVsPrev: Int = 0,
  @Json(name = "sparkline_7d") val sparkline7d: List<Int> = emptyList(),
)
