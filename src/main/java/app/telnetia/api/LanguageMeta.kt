/*
 * Data holder for language information read from JSON keys in snake_case; every property has a
 * default, so any of them may be absent from the input.
 */
package app.telnetia.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LanguageMeta(
    @Json(name = "source_detected") val sourceDetected: String? = null,
    @Json(name = "source_requested") val sourceRequested: String? = null,
    val output: String = "en",
    @Json(name = "was_translated") val wasTranslated: Boolean = false,
    @Json(name = "translation_failed") val translationFailed: Boolean = false,
    val display: LanguageDisplay? = null,
)
