package app.telnetia.ui.v2

import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.telnetia.R
import app.telnetia.analytics.BehaviorTracker
import app.telnetia.billing.TelnetiaPaymentPlans
import app.telnetia.databinding.V2ActivityPaywallBinding
import app.telnetia.growth.TelnetiaV38JourneyState
import app.telnetia.payments.InternationalPricing
import app.telnetia.payments.PaymentEntry
import app.telnetia.ux.TelnetiaUxRuntimeFix

/**
 * The purchase screen: four credit packs and the monthly plan, each card named from
 * [TelnetiaPaymentPlans] and its button starting that plan's checkout. Extras: `source` (who sent
 * the user here) and `plan_id` (the card marked as recommended).
 */
class PaywallV2Activity : BaseV2Activity() {
    override fun layoutRes(): Int = R.layout.v2_activity_paywall

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        runCatching { TelnetiaUxRuntimeFix.applySafeSystemBars(this) }
        val source = intent?.getStringExtra("source") ?: "paywall_v2"
        val recommended = intent?.getStringExtra("plan_id")?.let { TelnetiaPaymentPlans.normalize(it) }
        runCatching { BehaviorTracker.paywallSeen(source) }
        runCatching { TelnetiaV38JourneyState.record(this, "paywall_seen", mapOf("source" to source, "plan_id" to recommended)) }

        val b = V2ActivityPaywallBinding.bind(findViewById(R.id.v2_root))
        bindPlan(b.v2Card1, b.v2BtnP100, "credits_100", recommended, source)
        bindPlan(b.v2Card2, b.v2BtnP500, "credits_500", recommended, source)
        bindPlan(b.v2Card3, b.v2BtnP2000, "credits_2000", recommended, source)
        bindPlan(b.v2Card4, b.v2BtnP5000, "credits_5000", recommended, source)
        bindPlan(b.v2Card5, b.v2BtnSub, TelnetiaPaymentPlans.PLAN_SUBSCRIPTION_MONTHLY, recommended, source)
        // Outside India the rupee prices give way to a notice and checkout buttons are disabled.
        InternationalPricing.applyTo(this)
    }

    private fun bindPlan(card: LinearLayout, button: Button, planId: String, recommended: String?, source: String) {
        val plan = TelnetiaPaymentPlans.get(planId)
        // The card's first child is its heading; it is named from the plan so the screen shows the
        // credits a pack really holds (credits_500 holds 285).
        (card.getChildAt(0) as? TextView)?.text =
            (if (plan.id == recommended) "Recommended · " else "") + "${plan.title}: ${plan.credits} credits, ${plan.amountLabel}"
        button.text = plan.cta
        button.setOnClickListener {
            runCatching { BehaviorTracker.planSelected(plan.id) }
            runCatching { TelnetiaV38JourneyState.record(this, "plan_selected", mapOf("plan_id" to plan.id, "source" to source)) }
            PaymentEntry.launchCheckout(this, plan.id)
        }
    }
}
