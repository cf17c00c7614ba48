/*
 * Builds coaching feedback for a sales call by matching fixed phrases in the lowercased transcript
 * and checking the categories of earlier objections. The helpful and missed lists grow from
 * independent checks. The suggested better line is chosen from the objections, with pricing taking
 * priority over timing. Each list and the line fall back to a default when nothing matched, so no
 * field of the result is ever empty.
 */
package app.telnetia.sales.strategy.local

import app.telnetia.sales.model.SalesCoachingInsight
import app.telnetia.sales.model.SalesInsightContext
import app.telnetia.sales.strategy.SalesCoachStrategy

class LocalSalesCoachStrategy : SalesCoachStrategy {
    override fun analyze(ctx: SalesInsightContext): SalesCoachingInsight {
        // Lowercasing makes every phrase test case-insensitive; the tests are plain substring
        // checks, so "good questions" also matches "good question".
        val t = ctx.transcript.lowercase()
        val helpful = mutableListOf<String>()
        val missed = mutableListOf<String>()

        if ("good question" in t || "appreciate the question" in t) {
            helpful += "Acknowledged buyer questions clearly"
        }
        if ("for example" in t || "similar customer" in t) {
            helpful += "Anchored points with examples / analogs"
        }
        if ("send the proposal" in t || "send the contract" in t) {
            helpful += "Closed for a concrete next step"
        }

        var better = ""
        if (ctx.previousObjections.any { it.category == "pricing" }) {
            missed += "Reframe pricing objection with ROI numbers earlier"
            better = "If we look at the payback over the first 90 days, the math works out to about ____. Does that change how you'd evaluate this?"
        }
        // When both pricing and timing objections exist, missed gets both entries, but better
        // keeps the pricing script because the timing script is only written into an empty line.
        if (ctx.previousObjections.any { it.category == "timing" }) {
            missed += "Address timing with a near-term trigger or pilot"
            if (better.isEmpty()) better = "What would need to be true in the next two weeks for this to move forward?"
        }
        if ("we'll get back to you" in t) {
            missed += "Don't accept open-ended 'we'll get back' — pin a follow-up date in the call"
        }

        // The defaults run after every check, so they apply only where no rule fired; a transcript
        // with none of the phrases and no objections yields exactly one default entry per field.
        if (helpful.isEmpty()) helpful += "Sustained engagement through the call"
        if (missed.isEmpty()) missed += "Pin a specific next step before ending the call"
        if (better.isEmpty()) better = "Based on what we discussed, would it make sense to schedule a follow-up next week?"

        return SalesCoachingInsight(helpful, missed, better)
    }
}
