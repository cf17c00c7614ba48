package app.telnetia.sales.model

/**
 * Deal risk scored from a call: score 0..100, its level and the factors that raised or lowered it.
 * The no-argument instance is the unrated deal (UNKNOWN, score 0), returned for a blank transcript.
 */
data class DealRiskInsight(
    val score: Int = 0,
    val level: RiskLevel = RiskLevel.UNKNOWN,
    val factors: List<String> = emptyList(),
)
