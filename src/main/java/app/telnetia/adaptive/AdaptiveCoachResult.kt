/*
 * Holds one call's adaptive coaching analysis as an immutable value: call classification, intent
 * and closing scores, detected signals, suggested actions and messages, plus source and
 * timestamps. Every field has a default, so a bare constructor call gives a placeholder with LOW
 * confidence and FALLBACK source.
 */
package app.telnetia.adaptive

data class AdaptiveCoachResult(
    val id: String = "adaptive_${System.currentTimeMillis()}",
    val audioId: String = "latest",
    val transcriptId: Long? = null,
    val summaryId: Long? = null,
    val callType: CallType = CallType.UNKNOWN,
    val professionContext: String = "General Professional",
    val conversationPurpose: String = "Unknown",
    val customerIntent: CustomerIntent = CustomerIntent.UNKNOWN,
    val customerIntentScore: Int = 0,
    val dealStage: DealStage = DealStage.UNKNOWN,
    val closingProbability: Int = 0,
    val objections: List<Objection> = emptyList(),
    val buyingSignals: List<BuyingSignal> = emptyList(),
    val riskSignals: List<RiskSignal> = emptyList(),
    val userMistakesOrGaps: List<String> = emptyList(),
    val nextBestActions: List<NextBestAction> = emptyList(),
    val followUpMessages: List<FollowUpMessage> = emptyList(),
    val reminderSuggestion: ReminderSuggestion = ReminderSuggestion(),
    val personalCoachingTip: String = "Process a call to unlock coaching.",
    val summaryForUser: String = "No adaptive result yet.",
    val confidenceLevel: ConfidenceLevel = ConfidenceLevel.LOW,
    val source: AdaptiveCoachSource = AdaptiveCoachSource.FALLBACK,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
) {
    /**
     * True only for the seven listed call types with a stage other than NOT_A_DEAL; for example,
     * SALES with an UNKNOWN stage counts, while an UNKNOWN call type never does.
     */
    val isDealCall: Boolean
        get() = callType in listOf(
            CallType.SALES,
            CallType.FOLLOW_UP,
            CallType.NEGOTIATION,
            CallType.PAYMENT,
            CallType.APPOINTMENT,
            CallType.RECRUITMENT,
            CallType.MARKETING
        ) && dealStage != DealStage.NOT_A_DEAL
}
