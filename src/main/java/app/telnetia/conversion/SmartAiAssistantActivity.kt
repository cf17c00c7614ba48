/*
 * Shows a screen of four cards that lead the user to a first result, a use-case choice, a sample
 * summary or the payment trust screen. onCreate reads the caller's "source" extra, records a seen
 * event and hands the source to render. render tags each card's click event with that source, and
 * also puts it on the intent for the sample and payment screens. The payment card reads an
 * optional "plan_id" extra only when it is clicked.
 */
package app.telnetia.conversion

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import app.telnetia.analytics.BehaviorTracker
import app.telnetia.growth.DemoCallsActivity
import app.telnetia.growth.RevenueGrowthUi
import app.telnetia.growth.TelnetiaV38PaymentTrustActivity
import app.telnetia.growth.TelnetiaV38UseCaseActivity
import app.telnetia.ui.v2.ScannedAudioInboxV725Activity
import app.telnetia.ux.TelnetiaUxRuntimeFix

class SmartAiAssistantActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the system bar setup fails, the error is swallowed so the screen still renders.
        runCatching { TelnetiaUxRuntimeFix.applySafeSystemBars(this) }
        // A launch with no "source" extra is counted under the default name, so every event
        // carries a source.
        val source = intent?.getStringExtra("source") ?: "smart_ai_assistant_strategy_center"
        BehaviorTracker.track("smart_ai_assistant_strategy_center_seen", mapOf("source" to source))
        render(source)
    }

    private fun render(source: String) {
        // Each card's lambda runs on click: it first records its event with the source, then
        // starts the target screen.
        RevenueGrowthUi.root(this).let { root ->
            RevenueGrowthUi.title(this, root, "Smart AI Assistant")
            RevenueGrowthUi.sub(this, root, "Solve setup, payment, and first-value problems first. Upgrade only when premium summaries, exports, coaching, and follow-up drafts are clearly useful.")
            RevenueGrowthUi.card(this, root, "Create first AI value", "Scan your own recordings or view a sample summary so you understand the value before paying.", "Generate value") {
                BehaviorTracker.track("smart_ai_assistant_first_value_clicked", mapOf("source" to source))
                // The first-value and use-case screens get no source extra. The sample and payment
                // screens do.
                startActivity(Intent(this, ScannedAudioInboxV725Activity::class.java))
            }
            RevenueGrowthUi.card(this, root, "Choose the right use case", "Sales, support, interviews, personal notes, or follow-up workflows. Smart AI Assistant adapts your upgrade path.", "Choose use case") {
                BehaviorTracker.track("smart_ai_assistant_use_case_clicked", mapOf("source" to source))
                startActivity(Intent(this, TelnetiaV38UseCaseActivity::class.java))
            }
            RevenueGrowthUi.card(this, root, "Try sample AI summary", "See summary, buying signals, risks, next action, and premium insight before paying.", "View sample") {
                BehaviorTracker.track("smart_ai_assistant_demo_clicked", mapOf("source" to source))
                startActivity(Intent(this, DemoCallsActivity::class.java).putExtra("source", source))
            }
            RevenueGrowthUi.card(this, root, "Continue secure upgrade", "Open the trust screen first. Credits are added only after Razorpay/UPI payment verification.", "Continue secure payment") {
                BehaviorTracker.track("smart_ai_assistant_payment_clicked", mapOf("source" to source))
                // The plan id falls back to credits_500 when the launching intent carried none.
                val planId = intent?.getStringExtra("plan_id") ?: "credits_500"
                startActivity(TelnetiaV38PaymentTrustActivity.intent(this, planId, source))
            }
        }
    }
}
