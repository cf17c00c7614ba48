/*
 * Defines the purchasable plans: one monthly subscription and four credit packs. all and the
 * private byId lookup are built once from these lists. get normalises any incoming id before
 * looking it up, so callers always receive a plan.
 */
package app.telnetia.billing

object TelnetiaPaymentPlans {
    const val PLAN_SUBSCRIPTION_MONTHLY = "telnetia_monthly"

    // Monthly subscription with Pro access.
    val subscription = TelnetiaPaymentPlan(
        id = PLAN_SUBSCRIPTION_MONTHLY,
        title = "Telnetia Pro Monthly",
        subtitle = "450 monthly AI credits and Pro access for 30 days. Backend/Razorpay verification activates the pass.",
        badge = "MONTHLY",
        amountLabel = "credits / Pro ₹299/month",
        credits = 450,
        kind = "subscription",
        cta = "Subscribe monthly"
    )

    // One-time credit packs.
    val creditPacks = listOf(
        TelnetiaPaymentPlan("credits_100", "Credit Pack", "100 AI credits for quick transcripts and summaries.", "STARTER", "₹100", 100, "credit_pack", "Buy 100 credits"),
        TelnetiaPaymentPlan("credits_500", "Growth Pack", "285 AI credits for regular users processing multiple calls.", "POPULAR", "₹250", 285, "credit_pack", "Buy 285 credits"),
        TelnetiaPaymentPlan("credits_2000", "Pro Pack", "725 AI credits for professionals, sales teams, recruiters and consultants.", "POWER", "₹600", 725, "credit_pack", "Buy 725 credits"),
        TelnetiaPaymentPlan("credits_5000", "Business Pack", "1,800 AI credits for heavy usage and team workflows.", "BUSINESS", "₹1,500", 1800, "credit_pack", "Buy 1,800 credits")
    )

    val all: List<TelnetiaPaymentPlan> = listOf(subscription) + creditPacks

    private val byId: Map<String, TelnetiaPaymentPlan> = all.associateBy { it.id }

    /**
     * Trims the id, then deletes every character that is not a letter, digit, underscore or
     * hyphen, so "credits 500" becomes "credits500" and falls to credits_100. Tier names such as
     * "growth" are not recognised here and also give credits_100.
     */
    fun normalize(planId: String?): String = when (planId.orEmpty().trim().replace(Regex("[^A-Za-z0-9_\\-]"), "")) {
        "telnetia_monthly" -> "telnetia_monthly"
        "credits_100" -> "credits_100"
        "credits_500", "credits_300" -> "credits_500"
        "credits_2000" -> "credits_2000"
        "credits_5000" -> "credits_5000"
        "credits_900" -> "credits_2000"
        else -> "credits_100"
    }

    /**
     * normalize only returns ids that are present in byId, so with the current lists the fallback
     * to the first pack, credits_100, is never reached.
     */
    fun get(planId: String?): TelnetiaPaymentPlan = byId[normalize(planId)] ?: creditPacks.first()
}
