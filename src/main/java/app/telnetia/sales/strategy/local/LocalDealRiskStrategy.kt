/*
 * Scores deal risk from one call transcript. Each phrase list that matches adds or subtracts its
 * fixed points and adds a factor label. The total is then clamped and bucketed into a risk level.
 * Matching is a plain substring test through the private matchesAny extension, and each list
 * counts at most once.
 */
package app.telnetia.sales.strategy.local

import app.telnetia.sales.model.DealRiskInsight
import app.telnetia.sales.model.RiskLevel
import app.telnetia.sales.model.SalesInsightContext
import app.telnetia.sales.strategy.DealRiskStrategy

/**
 * Heuristic deal-risk scoring.
 *
 * Risk factors (additive contributions to score 0..100):
 *   - price objection                     +25
 *   - competitor mentioned                +20
 *   - "next quarter"/timing push-out      +18
 *   - multi-stakeholder / approver needed +15
 *   - "we'll get back to you" w/o commit  +12
 *   - negative tone signals               +08
 *   - commitment language present         -10 (reduces risk)
 */
public class LocalDealRiskStrategy : DealRiskStrategy {

    public override fun analyze(ctx: SalesInsightContext): DealRiskInsight {
        val text = ctx.transcript.lowercase()
        // Blank transcripts return the default insight without any scoring.
        if (text.isBlank()) return DealRiskInsight()

        val factors = mutableListOf<String>()
        var score = 0

        if (text.matchesAny(PRICE_KEYS)) { score += 25; factors += "Pricing concern detected" }
        if (text.matchesAny(COMPETITOR_KEYS)) { score += 20; factors += "Competitor mentioned" }
        if (text.matchesAny(TIMING_KEYS)) { score += 18; factors += "Timing / urgency pushback" }
        if (text.matchesAny(APPROVAL_KEYS)) { score += 15; factors += "Multiple-approver risk" }
        // Both flags are computed up front because commitment language both cancels the
        // no-next-step penalty and subtracts 10, so both phrases together net -10, not +2.
        val noNext = text.matchesAny(NO_NEXT_STEP_KEYS)
        val hasCommit = text.matchesAny(COMMIT_KEYS)
        if (noNext && !hasCommit) { score += 12; factors += "No clear next step agreed" }
        if (text.matchesAny(NEGATIVE_TONE)) { score += 8; factors += "Negative tone signals" }
        if (hasCommit) { score -= 10; factors += "Commitment language present" }

        // Sums range from -10 (commitment only) to 98 (every penalty, no commitment), so only the
        // lower bound ever clamps.
        score = score.coerceIn(0, 100)
        // Example: pricing, competitor and commitment give 25+20-10 = 35, which is MEDIUM, while a
        // score of 0 maps to UNKNOWN.
        val level = when {
            score >= 65 -> RiskLevel.HIGH
            score >= 35 -> RiskLevel.MEDIUM
            score > 0 -> RiskLevel.LOW
            else -> RiskLevel.UNKNOWN
        }
        // Up to six factors can fire, so take(5) drops the last one added: the negative-tone note,
        // or the commitment note when commitment is present.
        return DealRiskInsight(score, level, factors.take(5))
    }

    private fun String.matchesAny(keys: List<String>): Boolean = keys.any { contains(it) }

    companion object {
        private val PRICE_KEYS = listOf("too expensive", "discount", "out of budget", "price is high", "cheaper", "negotiable", "lower price")
        private val COMPETITOR_KEYS = listOf("comparing with", "alternatives", "we also looked at", "evaluating other", "competitor")
        private val TIMING_KEYS = listOf("not now", "next quarter", "later", "we'll revisit", "not the right time", "on hold")
        private val APPROVAL_KEYS = listOf("need approval", "check with my boss", "have to ask the team", "internal review", "procurement", "legal")
        private val NO_NEXT_STEP_KEYS = listOf("we'll get back to you", "i'll let you know", "we'll think about it")
        private val COMMIT_KEYS = listOf("let's proceed", "send the contract", "send the proposal", "next meeting", "schedule a", "book a call", "let's do it")
        private val NEGATIVE_TONE = listOf("not interested", "not a fit", "doesn't work for us", "won't work")
    }
}
