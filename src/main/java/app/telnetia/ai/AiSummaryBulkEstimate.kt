/*
 * Carries one bulk summary credit estimate against a wallet balance, with skipped entries.
 */
package app.telnetia.ai

data class AiSummaryBulkEstimate(
    val eligibleCount: Int,
    val totalEstimatedCredits: Int,
    val walletBalance: Int,
    val expectedRemaining: Int,
    val affordable: Boolean,
    val skipped: List<Pair<Long, String>>
)
