/*
 * Estimates a 0–100 win probability. It starts from the inverse of the deal-risk hint score, then
 * adds fixed bonuses for buying phrases and subtracts penalties for refusal phrases and severe
 * objections, recording one label per adjustment.
 */
package app.telnetia.sales.strategy.local

import app.telnetia.sales.model.SalesInsightContext
import app.telnetia.sales.model.WinProbabilityInsight
import app.telnetia.sales.strategy.WinProbabilityStrategy

class LocalWinProbabilityStrategy : WinProbabilityStrategy {
    override fun analyze(ctx: SalesInsightContext): WinProbabilityInsight {
        val t = ctx.transcript.lowercase()
        // With no hint the base is 50; a hint score of 30 gives a base of 70.
        var score = 100 - (ctx.dealRiskHint?.score ?: 50)
        val signals = mutableListOf<String>()
        val risks = mutableListOf<String>()

        if ("send the contract" in t || "send the proposal" in t) {
            score += 10; signals += "Asked for proposal / contract"
        }
        if ("next meeting" in t || "schedule" in t || "book a call" in t) {
            score += 6; signals += "Concrete next meeting agreed"
        }
        if ("budget approved" in t || "we have the budget" in t) {
            score += 12; signals += "Budget signal"
        }
        if ("not interested" in t || "not a fit" in t) {
            score -= 25; risks += "Direct disinterest"
        }
        // This penalty applies only when none of the three positive checks fired, so it must stay
        // after them.
        if ("we'll get back to you" in t && signals.isEmpty()) {
            score -= 6; risks += "Soft 'get back to you' without a next step"
        }
        if (ctx.previousObjections.any { it.severity >= 4 }) {
            score -= 8; risks += "High-severity objection unresolved"
        }

        // A base of 90 plus 10 and 12 gives 112, which is reported as 100.
        return WinProbabilityInsight(score.coerceIn(0, 100), signals, risks)
    }
}
