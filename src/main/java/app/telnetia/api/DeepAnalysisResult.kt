/*
 * Holds one deep-analysis response decoded by Moshi, with `@Json` names mapping the snake_case
 * keys onto these properties.
 */
package app.telnetia.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Moshi's generated adapter fills any key missing from the JSON with the default here, so absent
 * lists become empty and absent confidence becomes "medium". An explicit JSON null for a non-null
 * String or List property fails decoding instead of falling back to the default.
 */
@JsonClass(generateAdapter = true)
data class DeepAnalysisResult(
    val transcript: String = "",
    val language: String = "",
    @Json(name = "language_detected") val languageDetected: String = "",
    @Json(name = "language_meta") val languageMeta: LanguageMeta? = null,
    val summary: String = "",
    @Json(name = "deal_signals") val dealSignals: List<DealSignal> = emptyList(),
    @Json(name = "customer_psychology") val customerPsychology: CustomerPsychology? = null,
    @Json(name = "follow_up_drafts") val followUpDrafts: FollowUpDrafts? = null,
    @Json(name = "product_mentions") val productMentions: List<ProductMention> = emptyList(),
    val objections: List<Objection> = emptyList(),
    @Json(name = "next_best_action") val nextBestAction: NextBestAction? = null,
    @Json(name = "decision_maker_assessment") val decisionMakerAssessment: DecisionMakerAssessment? = null,
    @Json(name = "confidence_self_report") val confidenceSelfReport: String = "medium",
    @Json(name = "transcribe_chain") val transcribeChain: List<String> = emptyList(),
    @Json(name = "analyze_chain") val analyzeChain: List<String> = emptyList(),
)
