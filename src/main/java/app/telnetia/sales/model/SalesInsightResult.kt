/*
 * Bundles every sales insight for one result into one immutable value; each part defaults to null
 * or an empty list, so a caller must check that it is there before using it.
 */
package app.telnetia.sales.model

data class SalesInsightResult(
    val generatedAt: String = "",
    val dealRisk: DealRiskInsight? = null,
    val nextBestAction: NextBestAction? = null,
    val followup: FollowupDraft? = null,
    val objections: List<ObjectionInsight> = emptyList(),
    val memory: CustomerMemory? = null,
    val winProbability: WinProbabilityInsight? = null,
    val coaching: SalesCoachingInsight? = null,
    val actions: List<SalesActionItem> = emptyList(),
    val source: String = "local",
)
