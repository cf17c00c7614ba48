/*
 * Records the preview-lock view in both the revenue feature queue and the behaviour tracker, then
 * builds the screen through RevenueGrowthUi; each card's button goes either to the payment trust
 * screen with plan id credits_500 or to the plan picker, carrying the same source along.
 */
package app.telnetia.growth

import android.app.Activity
import android.os.Bundle
import app.telnetia.analytics.BehaviorTracker
import app.telnetia.payments.PlanPickerActivity
import app.telnetia.ux.TelnetiaUxRuntimeFix

/**
 * The "AI preview lock" screen of the growth hub: what a free summary shows, what stays locked,
 * and the way to unlock it (payment trust first, or the full plan list).
 */
class SmartPaywallActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        runCatching { TelnetiaUxRuntimeFix.applySafeSystemBars(this) }
        val source = intent?.getStringExtra("source") ?: "smart_paywall"
        RevenueGrowthEvents.track(this, "preview_lock_seen", mapOf("source" to source))
        BehaviorTracker.paywallSeen(source)
        // root replaces the activity's content, so the title, sub text and cards must be added
        // after it, in the order they are shown.
        val root = RevenueGrowthUi.root(this)
        RevenueGrowthUi.title(this, root, "Unlock full call intelligence")
        RevenueGrowthUi.sub(this, root, "Free: transcript, short AI summary and key points.\n\nLocked:\n🔒 Deal / payment probability score\n🔒 Risk and objection handling\n🔒 Follow-up drafts\n🔒 Export without watermark")
        RevenueGrowthUi.card(this, root, "Unlock with credits", "Secure Razorpay/UPI checkout. Credits are added only after backend verification.", "Continue") {
            RevenueGrowthEvents.track(this, "locked_feature_seen", mapOf("source" to source))
            BehaviorTracker.paywallCtaClicked(source)
            // Unlike the upgrade screen, this activity does not finish, so backing out of payment
            // trust returns to the lock.
            startActivity(TelnetiaV38PaymentTrustActivity.intent(this, "credits_500", source))
        }
        RevenueGrowthUi.card(this, root, "See all plans", "Credit packs and Pro Monthly side by side.", "View plans") {
            startActivity(PlanPickerActivity.intent(this, null).putExtra("source", source))
        }
    }
}
