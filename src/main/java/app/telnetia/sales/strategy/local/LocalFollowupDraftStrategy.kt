/*
 * Builds a long email draft, a one-line short message and a memory note from one greeting name,
 * company and topic sentence. The topic sentence follows the category of the most severe previous
 * objection. Stored memory fields take precedence over the context's own name and company.
 */
package app.telnetia.sales.strategy.local

import app.telnetia.sales.model.FollowupDraft
import app.telnetia.sales.model.SalesInsightContext
import app.telnetia.sales.strategy.FollowupDraftStrategy

/**
 * Generates short + long polite follow-up drafts using memory + objections.
 * No LLM — uses templates keyed on objection category to produce targeted content.
 */
public class LocalFollowupDraftStrategy : FollowupDraftStrategy {

    public override fun analyze(ctx: SalesInsightContext): FollowupDraft {
        // The name falls back from a non-blank memory name to ctx.customerName to "there", and
        // greetings use only its first space-separated word.
        val name = (ctx.previousMemory?.name?.takeIf { it.isNotBlank() } ?: ctx.customerName).ifBlank { "there" }
        val firstName = name.split(' ').first()
        // Company has no final fallback, so a blank company simply drops the company clause and
        // tag below.
        val company = ctx.previousMemory?.company?.takeIf { it.isNotBlank() } ?: ctx.customerCompany
        // The sort is stable, so equal severities keep list order. No previous objections leaves
        // this null and picks the generic recap sentence.
        val topObjection = ctx.previousObjections.sortedByDescending { it.severity }.firstOrNull()?.category

        val topicLine = when (topObjection) {
            "pricing" -> "On pricing — happy to walk you through the ROI numbers tied to your pipeline."
            "competitor" -> "On the alternatives you're evaluating — I can share a side-by-side focused on outcomes."
            "timing" -> "On timing — open to running a short pilot so you can validate value without a big commitment."
            "fit" -> "On fit — wanted to share a quick story from a similar team that ran into the same questions."
            "trust" -> "Sharing a couple of case studies and our security overview so you have what you need."
            "approval" -> "On internal approval — I can send a one-pager you can forward."
            "integration" -> "On integration — happy to set up a 30-min architect call to confirm compatibility."
            "status_quo" -> "Quick note on the cost of staying with the current setup, with numbers."
            else -> "Recapping what we discussed and the next step we agreed on."
        }

        // trimIndent removes the shared indentation and the blank first and last lines, so the
        // draft ends at "Best,".
        val long = """
            Hi $firstName,

            Thanks for the call today${if (company.isNotBlank()) " — great to learn more about $company" else ""}.

            $topicLine

            Quick next step: I'll send the materials by end of day. Let me know a time later this week to align.

            Best,
        """.trimIndent()

        val short = "Hi $firstName, thanks for today's call. $topicLine Sending the recap shortly. — Telnetia"

        val memoryNote = buildString {
            append("Call recap: ")
            if (company.isNotBlank()) append("[${company}] ")
            append(topicLine)
            // Categories without their own topic sentence, such as "authority", still appear by
            // name in this suffix.
            if (topObjection != null) append(" / top objection: $topObjection")
        }

        return FollowupDraft(long = long, short = short, memoryNote = memoryNote)
    }
}
