/*
 * Shows a payment reassurance screen for one plan before checkout and records each user choice
 * through BehaviorTracker, tagged with the plan and source. onCreate reads both values from intent
 * extras, logs that the screen was seen, then builds three cards with RevenueGrowthUi. The
 * continue card and the plan-picker card each track a click, hand off to the next step and finish
 * this activity. The help card opens a WhatsApp chat and leaves this screen open.
 */
package app.telnetia.growth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.telnetia.analytics.BehaviorTracker
import app.telnetia.conversion.WhatsAppConversion
import app.telnetia.payments.PaymentEntry
import app.telnetia.payments.PlanPickerActivity
import app.telnetia.ux.TelnetiaUxRuntimeFix

class TelnetiaV38PaymentTrustActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // System bar setup is best-effort; any failure is ignored and rendering continues.
        try { TelnetiaUxRuntimeFix.applySafeSystemBars(this) } catch (_: Throwable) {}
        // A null intent or missing extra falls back to credits_500 and payment_trust.
        val plan = intent?.getStringExtra(EXTRA_PLAN_ID) ?: "credits_500"
        val source = intent?.getStringExtra(EXTRA_SOURCE) ?: "payment_trust"
        BehaviorTracker.track("payment_trust_seen", mapOf("plan_id" to plan, "source" to source))
        render(plan, source)
    }

    private fun render(plan: String, source: String) {
        val root = RevenueGrowthUi.root(this)
        RevenueGrowthUi.title(this, root, "Secure Telnetia payment")
        RevenueGrowthUi.sub(this, root, "Before payment, user should trust the flow:\n\n✓ Secure Razorpay/UPI checkout\n✓ Telnetia does not store card/UPI PIN\n✓ Credits are added only after backend verification\n✓ If payment is cancelled/failed, retry or Smart AI help is available\n✓ No hidden subscription for credit packs")
        RevenueGrowthUi.card(this, root, "Continue secure payment", "Proceed to Razorpay/UPI for $plan.", "Continue") {
            BehaviorTracker.track("payment_trust_continue_clicked", mapOf("plan_id" to plan, "source" to source))
            PaymentEntry.launchCheckout(this, plan)
            finish()
        }
        RevenueGrowthUi.card(this, root, "Choose another plan", "Open credits/Pro picker before checkout.", "View plans") {
            BehaviorTracker.track("payment_trust_plans_clicked", mapOf("plan_id" to plan, "source" to source))
            // The picker is opened preselected on the current plan, and this screen is closed so
            // it is not left behind the picker.
            startActivity(PlanPickerActivity.intent(this, plan))
            finish()
        }
        RevenueGrowthUi.card(this, root, "Need help?", "Ask Smart AI Assistant before paying.", "Smart AI help") {
            // Unlike the other two cards, this one neither tracks a click here nor finishes this
            // activity.
            WhatsAppConversion.openBusinessChat(this, "payment_trust_help", WhatsAppConversion.recommendedMessage("payment_trust_help", plan, null), plan)
        }
    }

    companion object {
        const val EXTRA_PLAN_ID = "plan_id"
        const val EXTRA_SOURCE = "source"
        /**
         * Always sets both extras, so the defaults in onCreate only apply when the screen is
         * started some other way.
         */
        @JvmStatic
        fun intent(context: Context, planId: String, source: String): Intent = Intent(context, TelnetiaV38PaymentTrustActivity::class.java)
            .putExtra(EXTRA_PLAN_ID, planId)
            .putExtra(EXTRA_SOURCE, source)
    }
}
