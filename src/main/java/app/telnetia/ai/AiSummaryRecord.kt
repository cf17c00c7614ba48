/*
 * Holds one call's AI summary entry: status, transcript readiness, credit estimate versus credits
 * charged, any error text, and the view, generate and retry permissions as plain flags.
 */
package app.telnetia.ai

data class AiSummaryRecord(
    val callId: Long,
    val title: String,
    val createdAt: String?,
    val durationSeconds: Int,
    val category: String,
    val categoryPrivate: Boolean,
    val leadApplicable: Boolean,
    val transcriptReady: Boolean,
    val status: AiSummaryRecordStatus,
    val confidence: Double?,
    val creditEstimate: Int,
    val creditsCharged: Int,
    val noChargeReason: String?,
    val lastError: String?,
    val canView: Boolean,
    val canGenerate: Boolean,
    val canRetry: Boolean,
)
