/*
 * Pre-generation check of summary credits against the wallet, with whether generation may proceed.
 */
package app.telnetia.ai

data class AiSummaryEstimate(
    val transcriptReady: Boolean,
    val category: String,
    val estimatedCredits: Int,
    val walletBalance: Int,
    val expectedRemaining: Int,
    val canGenerate: Boolean,
    val blockReason: String?,
    val noChargeRules: List<String>,
)
