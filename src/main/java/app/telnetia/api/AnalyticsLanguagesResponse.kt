/*
 * Holds a language analytics payload: a completed count, counts per output language and a fallback
 * count. Each defaults to zero or an empty map when its key is absent.
 */
package app.telnetia.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AnalyticsLanguagesResponse(
    @Json(name = "total_completed") val totalCompleted: Int = 0,
    @Json(name = "by_output_language") val byOutputLanguage: Map<String, Int> = emptyMap(),
    @Json(name = "translation_fallback_count") val translationFallbackCount: Int = 0,
)
