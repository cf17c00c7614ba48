/*
 * Holds per-feature costs, with defaults for missing JSON keys. transcribePerMin reads the key
 * transcribe_per_min.
 */
package app.telnetia.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FeatureCosts(
    @Json(name = "transcribe_per_min") val transcribePerMin: Int = 1,
    val summary: Int = 1,
    val coach: Int = 3,
    val insights: Int = 2,
    val followup: Int = 1
)
