/*
 * Pairs a decision-maker flag with evidence text, each defaulting when absent from JSON.
 */
package app.telnetia.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DecisionMakerAssessment(
    @Json(name = "is_decision_maker") val isDecisionMaker: Boolean = false,
    val evidence: String = ""
)
