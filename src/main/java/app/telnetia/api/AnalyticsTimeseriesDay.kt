/*
 * Holds a date string and seven integer counts; every count defaults to zero, while date has no
 * default.
 */
package app.telnetia.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AnalyticsTimeseriesDay(
    val date: String,
    val completed: Int = 0,
    @Json(name = "low_confidence") val lowConfidence: Int = 0,
    val failed: Int = 0,
    val processing: Int = 0,
    val queued: Int = 0,
    val confirmed: Int = 0,
    val total: Int = 0,
)
