/*
 * Holds the analysis results for one call as an immutable value that Moshi decodes. The Json
 * annotations map snake_case keys to camelCase properties. Every property has a default, so
 * missing keys give empty lists, empty strings, zero scores or the preset labels.
 */
package app.telnetia.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * For example, JSON without "risk_level" yields riskLevel "Medium", and JSON without "summary"
 * yields an empty list.
 */
@JsonClass(generateAdapter = true)
data class CallInsights(
    val summary: List<String> = emptyList(),
    val emotion: String = "Neutral",
    @param:Json(name = "emotion_confidence") val emotionConfidence: Double = 0.0,
    val intent: String = "Undecided",
    @param:Json(name = "intent_confidence") val intentConfidence: Double = 0.0,
    @param:Json(name = "success_probability") val successProbability: Int = 0,
    @param:Json(name = "risk_level") val riskLevel: String = "Medium",
    @param:Json(name = "risk_description") val riskDescription: String = "",
    @param:Json(name = "action_items") val actionItems: List<String> = emptyList(),
    @param:Json(name = "hesitation_markers") val hesitationMarkers: List<String> = emptyList(),
    @param:Json(name = "keyword_topics") val keywordTopics: List<String> = emptyList(),
    @param:Json(name = "llm_provider") val llmProvider: String = "",
    @param:Json(name = "llm_model") val llmModel: String = "",
    @param:Json(name = "generated_at") val generatedAt: String = "",
)
