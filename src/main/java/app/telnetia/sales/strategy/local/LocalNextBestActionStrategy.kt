/*
 * Maps the category of the most severe previous objection to one fixed follow-up action with a due
 * bucket, channel and rationale. With no prior objection, it instead scans the transcript for an
 * explicit request. Unrecognized categories and transcripts without a request share the same
 * default action.
 */
package app.telnetia.sales.strategy.local

import app.telnetia.sales.model.NextBestAction
import app.telnetia.sales.model.SalesInsightContext
import app.telnetia.sales.strategy.NextBestActionStrategy

public class LocalNextBestActionStrategy : NextBestActionStrategy {
    public override fun analyze(ctx: SalesInsightContext): NextBestAction {
        // The sort is stable, so when several objections share the top severity, the first one in
        // the list decides the branch.
        val topObj = ctx.previousObjections.sortedByDescending { it.severity }.firstOrNull()
        // Only "integration" uses the call channel. "fit", "integration", "approval" and
        // "authority" are due this_week, and every other branch is due today.
        return when (topObj?.category) {
            "timing" -> NextBestAction(
                action = "Propose 2-week pilot",
                dueBy = "today",
                channel = "email",
                rationale = "Bridge the 'not now' with a low-commitment trial",
            )
            "competitor" -> NextBestAction(
                action = "Send side-by-side battlecard",
                dueBy = "today",
                channel = "email",
                rationale = "Differentiate vs the alternative they're considering",
            )
            "pricing" -> NextBestAction(
                action = "Send ROI comparison",
                dueBy = "today",
                channel = "email",
                rationale = "Address pricing concern with quantified value",
            )
            "fit" -> NextBestAction(
                action = "Share similar customer story",
                dueBy = "this_week",
                channel = "email",
                rationale = "Re-anchor fit with a relevant analog",
            )
            "trust" -> NextBestAction(
                action = "Send security + case studies",
                dueBy = "today",
                channel = "email",
                rationale = "Establish credibility and risk reduction",
            )
            "status_quo" -> NextBestAction(
                action = "Quantify cost of inaction",
                dueBy = "today",
                channel = "email",
                rationale = "Shift baseline from 'doing nothing' to 'losing money'",
            )
            "integration" -> NextBestAction(
                action = "Offer architect call",
                dueBy = "this_week",
                channel = "call",
                rationale = "Resolve technical fit objection live",
            )
            "approval" -> NextBestAction(
                action = "Send approver one-pager",
                dueBy = "this_week",
                channel = "email",
                rationale = "Equip the champion for internal approval",
            )
            "authority" -> NextBestAction(
                action = "Request intro to DM",
                dueBy = "this_week",
                channel = "email",
                rationale = "Get to the decision maker",
            )
            // No prior objection: look for an explicit ask in the transcript.
            null -> {
                // Both phrases are tested as substrings of the lowercased transcript, so "Can you
                // SEND ME pricing?" takes this branch.
                if (ctx.transcript.lowercase().contains("send me") || ctx.transcript.lowercase().contains("more info")) {
                    NextBestAction(
                        action = "Send recap + requested info",
                        dueBy = "today",
                        channel = "email",
                        rationale = "Acknowledge ask; capture momentum with a same-day recap",
                    )
                } else {
                    // No explicit request was found, so this path behaves exactly like an unlisted
                    // category.
                    default()
                }
            }
            else -> default()
        }
    }

    /**
     * Shared fallback used by the null branch without a request and by any category string the
     * when above does not name.
     */
    private fun default(): NextBestAction = NextBestAction(
        action = "Send recap + clear next step",
        dueBy = "today",
        channel = "email",
        rationale = "Capture momentum from the call with a concrete next step",
    )
}
