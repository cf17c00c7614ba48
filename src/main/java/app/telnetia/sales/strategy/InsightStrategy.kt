package app.telnetia.sales.strategy

import app.telnetia.sales.model.SalesInsightContext

/**
 * Strategy contract. Each sales-intelligence concern (win prob, objections, follow-up draft, ...)
 * implements one of these.
 */
public interface InsightStrategy<out R> {
    /**
     * R is declared out, so a strategy can be used where a supertype of its result is expected.
     */
    public fun analyze(ctx: SalesInsightContext): R
}
