/*
 * Detects objections by testing each fixed rule's phrases against the lowercased transcript. It
 * emits one insight per matching rule, carrying that rule's category, severity and suggested
 * response. Results follow the order of the rules list rather than severity, so a caller wanting
 * the worst objection has to sort them.
 */
package app.telnetia.sales.strategy.local

import app.telnetia.sales.model.ObjectionInsight
import app.telnetia.sales.model.SalesInsightContext
import app.telnetia.sales.strategy.ObjectionTrackerStrategy

/**
 * Keyword/pattern-based objection detector with severity scoring.
 *
 * A rule fires once when any of its phrases occurs in the lowercased transcript.
 */
public class LocalObjectionStrategy : ObjectionTrackerStrategy {

    /**
     * One detection rule: keys are lowercase phrases, severity ranges from 2 to 4 across the list
     * below, and response becomes the insight's recommendedResponse.
     */
    private data class Rule(
        val category: String,
        val keys: List<String>,
        val severity: Int,
        val response: String,
    )

    /**
     * Rule order fixes output order. For example, a transcript containing "too expensive" and
     * "next quarter" yields pricing (4) then timing (3).
     */
    private val rules: List<Rule> = listOf(
        Rule(
            category = "pricing",
            keys = listOf("too expensive", "out of budget", "lower price", "discount", "cheaper"),
            severity = 4,
            response = "Lead with ROI / payback period; offer annual prepay or tiered options.",
        ),
        Rule(
            category = "competitor",
            keys = listOf("comparing with", "we also looked at", "alternatives", "evaluating other", "competitor"),
            severity = 3,
            response = "Send a side-by-side that focuses on outcomes you uniquely enable.",
        ),
        Rule(
            category = "timing",
            keys = listOf("not now", "next quarter", "later", "we'll revisit", "not the right time"),
            severity = 3,
            response = "Anchor to a near-term trigger event; propose a 2-week pilot to bridge.",
        ),
        Rule(
            category = "approval",
            keys = listOf("need approval", "check with my boss", "ask the team", "internal review", "procurement"),
            severity = 2,
            response = "Offer a one-pager + ROI summary tailored to the approver.",
        ),
        Rule(
            category = "fit",
            keys = listOf("not a fit", "doesn't match", "different use case", "doesn't apply to us"),
            severity = 4,
            response = "Re-qualify; reframe with a closer use case from a similar customer.",
        ),
        Rule(
            category = "integration",
            keys = listOf("won't integrate", "no api", "not compatible", "doesn't work with our"),
            severity = 3,
            response = "Share integration docs; offer a 30-min architect call.",
        ),
        Rule(
            category = "trust",
            keys = listOf("never heard of", "small team", "stability", "long-term", "what if you shut down"),
            severity = 3,
            response = "Send case studies, security docs, and an escrow / data export commitment.",
        ),
        Rule(
            category = "authority",
            keys = listOf("not the decision maker", "above my paygrade", "i'll forward"),
            severity = 2,
            response = "Ask for an intro to the decision maker; offer a tailored exec summary.",
        ),
        Rule(
            category = "status_quo",
            keys = listOf("we're fine with", "current solution", "happy with what we have"),
            severity = 4,
            response = "Quantify the cost of status quo with a real number tied to their pipeline.",
        ),
    )

    override fun analyze(ctx: SalesInsightContext): List<ObjectionInsight> {
        val text = ctx.transcript.lowercase()
        // Blank text returns an empty list, the same result as a transcript that matches no rule.
        if (text.isBlank()) return emptyList()

        val hits = mutableListOf<ObjectionInsight>()
        for (r in rules) {
            // any stops at the first matching phrase, so several phrases from one rule still add a
            // single insight. Matching is substring-based, so "later" also hits inside longer
            // words.
            if (r.keys.any { key -> text.contains(key) }) {
                hits += ObjectionInsight(
                    category = r.category,
                    severity = r.severity,
                    recommendedResponse = r.response,
                )
            }
        }
        // Each category appears at most once here, because every rule is visited exactly once.
        return hits
    }
}
