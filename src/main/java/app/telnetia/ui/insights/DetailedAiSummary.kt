/*
 * Immutable value holding one structured conversation summary, nesting an EntityBundle plus lists
 * of DecisionEntry and FollowUpItem records.
 */
package app.telnetia.ui.insights

/**
 * No property has a default, so every field must be supplied; levels, priority and probability are
 * free-form strings and the scores are unbounded Ints.
 */
data class DetailedAiSummary(
    val conversationType: String,
    val typeConfidence: String,
    val isBusiness: Boolean,
    val businessSignals: List<String>,
    val interestLevel: String,
    val confusionLevel: String,
    val urgencyLevel: String,
    val mood: String,
    val decisions: List<DecisionEntry>,
    val objections: List<String>,
    val followUps: List<FollowUpItem>,
    val interestScore: Int,
    val confusionScore: Int,
    val followUpPriority: String,
    val conversionProbability: String,
    val entities: EntityBundle,
    val aiConfidence: String,
    val missingInfo: List<String>,
    val riskNote: String
)
