/*
 * Assigns a deal stage to a call from its type, its extracted signals and keyword matches in the
 * lowercased transcript. It then turns that stage and the signal counts into a closing score from
 * 0 to 100. The rules are checked in order and the first match wins, so keyword stages outrank
 * stages based on signals.
 */
package app.telnetia.adaptive

class DealStageClassifier {
    fun classify(callType: CallType, objections: List<Objection>, buyingSignals: List<BuyingSignal>, riskSignals: List<RiskSignal>, transcript: String): DealStage {
        val text = transcript.lowercase()
        if (callType in setOf(CallType.PERSONAL, CallType.INTERNAL_TEAM, CallType.RANDOM_AUDIO, CallType.UNKNOWN)) return DealStage.NOT_A_DEAL
        // The lookbehind skips "not paid", while "already paid" returns CLOSED_WON even if
        // "payment" also appears.
        if (Regex("(?<!not )\\bpaid\\b").containsMatchIn(text) || text.contains("payment done") || text.contains("confirmed booking")) return DealStage.CLOSED_WON
        if (text.contains("not interested") || text.contains("no need")) return DealStage.CLOSED_LOST
        // This runs after the lost check, so "not interested in payment" returns CLOSED_LOST
        // rather than PAYMENT_PENDING.
        if (text.contains("payment") || text.contains("invoice") || text.contains("advance")) return DealStage.PAYMENT_PENDING
        if (text.contains("discount") || text.contains("final price") || text.contains("competitor")) return DealStage.NEGOTIATION
        if (objections.isNotEmpty()) return DealStage.OBJECTION
        if (buyingSignals.any { it.strength == SignalStrength.HIGH }) return DealStage.INTERESTED
        // With no high-strength signal, two or more buying signals still count as interest, and
        // risks matter only when there are fewer.
        return if (buyingSignals.size >= 2) DealStage.INTERESTED else if (riskSignals.isNotEmpty()) DealStage.FOLLOW_UP_REQUIRED else DealStage.DISCOVERY
    }
    fun closingProbability(stage: DealStage, buyingSignals: List<BuyingSignal>, objections: List<Objection>, risks: List<RiskSignal>): Int {
        if (stage == DealStage.NOT_A_DEAL || stage == DealStage.UNKNOWN) return 0
        val base = when (stage) {
            DealStage.CLOSED_WON -> 100
            DealStage.PAYMENT_PENDING -> 82
            DealStage.DECISION_PENDING -> 76
            DealStage.INTERESTED -> 70
            DealStage.NEGOTIATION -> 63
            DealStage.OBJECTION -> 52
            DealStage.FOLLOW_UP_REQUIRED -> 48
            DealStage.DISCOVERY, DealStage.NEW_LEAD -> 38
            DealStage.CLOSED_LOST -> 5
            else -> 30
        }
        // Example: NEGOTIATION with 3 buying signals, 1 objection and 1 high risk gives 63 + 12 -
        // 5 - 6 = 64, and the total is clamped to 0..100.
        return (base + buyingSignals.size * 4 - objections.size * 5 - risks.count { it.severity == SignalStrength.HIGH } * 6).coerceIn(0, 100)
    }
}
