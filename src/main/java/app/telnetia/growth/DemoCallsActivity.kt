/*
 * Offers five canned call scenarios and, when one is tapped, shows a fixed sample summary with
 * follow-up actions and premium upsells, so a user without recordings can see the output before
 * scanning. onCreate resolves the source and use case, logs them, and calls renderList. Each card
 * built by demo captures its own strings and, on tap, records the choice and calls renderSummary.
 * Both screens are drawn through RevenueGrowthUi, and events go to RevenueGrowthEvents and
 * BehaviorTracker, while demo choices and views also go to TelnetiaV38JourneyState.
 */
package app.telnetia.growth

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import app.telnetia.analytics.BehaviorTracker
import app.telnetia.conversion.WhatsAppConversion
import app.telnetia.ui.v2.ScannedAudioInboxV725Activity
import app.telnetia.ux.TelnetiaUxRuntimeFix

class DemoCallsActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        runCatching { TelnetiaUxRuntimeFix.applySafeSystemBars(this) }
        val source = intent?.getStringExtra("source") ?: "demo_calls"
        // An explicit use_case extra wins; otherwise the value stored in TelnetiaV38JourneyState
        // is used, and that value may be null.
        val preferredUseCase = intent?.getStringExtra("use_case") ?: TelnetiaV38JourneyState.useCase(this)
        // A null use case is logged as an empty string, so both trackers always receive the key.
        RevenueGrowthEvents.track(this, "demo_calls_screen_viewed", mapOf("source" to source, "use_case" to (preferredUseCase ?: "")))
        BehaviorTracker.track("sample_summary_screen_seen", mapOf("source" to source, "use_case" to (preferredUseCase ?: "")))
        renderList(preferredUseCase)
    }

    private fun renderList(preferredUseCase: String?) {
        val root = RevenueGrowthUi.root(this)
        RevenueGrowthUi.title(this, root, "Try Telnetia AI while scan runs")
        RevenueGrowthUi.sub(this, root, "New here? Try a sample summary while Telnetia scans your audio folder in the background.")
        // The unbraced if guards only this card, so the personalisation prompt appears only when
        // the use case is null or blank. The five demo cards below are always shown, in the same
        // order, whatever the use case is.
        if (preferredUseCase.isNullOrBlank()) RevenueGrowthUi.card(this, root, "Personalize demo", "Tell Telnetia your use case to see a more relevant sample.", "Choose use case") {
            startActivity(Intent(this, TelnetiaV38UseCaseActivity::class.java).putExtra("source", "demo_header"))
        }
        demo(root, "sales", "Sales Lead Call", "Buying signals, objections, timeline, risk and follow-up.", "Customer asked for pricing, implementation timeline, and competitor comparison.", "Hi, thanks for the call. I can share two package options today and schedule a 15-minute decision call tomorrow. Which time works?")
        demo(root, "support", "Customer Support Call", "Complaint urgency, sentiment, escalation risk and owner action.", "Customer has a repeated issue and wants callback today. Escalation risk is high.", "Hi, I understand this issue repeated. I am assigning an owner and will share an ETA today. Can I call you after the fix is checked?")
        demo(root, "payment", "Payment Follow-up Call", "Promise-to-pay, payment risk, reminder date and next action.", "Customer said payment can be done after invoice approval. Risk: delay if reminder is missed.", "Hi, sharing a quick reminder for the pending payment discussed on call. Please confirm if approval is done or if anything is blocking it.")
        demo(root, "interview", "Interview Call", "Feedback, strengths, gaps and preparation plan.", "Good Java/Spring answers; cloud deployment and RCA story need improvement.", "Thanks for the discussion. I will revise ECS deployment, Kafka rebalancing, and production RCA examples before the next round.")
        demo(root, "personal", "Personal Call Notes", "Clear summary, decisions and reminders.", "Call had two decisions and one reminder for next week.", "Quick note from our call: I will finish the pending task and confirm by tomorrow evening.")
        RevenueGrowthUi.card(this, root, "Scan my own recordings", "After demo value, move user to the real activation path.", "Open scan") {
            BehaviorTracker.track("scan_cta_clicked", mapOf("source" to "demo_list"))
            startActivity(Intent(this, ScannedAudioInboxV725Activity::class.java))
        }
    }

    /**
     * The id is the only value sent to the trackers; title, summary and followup are passed
     * straight into renderSummary when the card is tapped.
     */
    private fun demo(root: android.widget.LinearLayout, id: String, title: String, body: String, summary: String, followup: String) {
        RevenueGrowthUi.card(this, root, title, body, "Generate demo summary") {
            TelnetiaV38JourneyState.record(this, "demo_call_selected", mapOf("demo_id" to id))
            RevenueGrowthEvents.track(this, "demo_call_selected", mapOf("demo_id" to id))
            renderSummary(id, title, summary, followup)
        }
    }

    /**
     * Logs the view each time it runs, so tapping the same demo twice records it twice. It then
     * draws the summary screen from a fresh RevenueGrowthUi.root call instead of adding to the
     * list's root.
     */
    private fun renderSummary(id: String, title: String, summary: String, followup: String) {
        TelnetiaV38JourneyState.record(this, "demo_summary_viewed", mapOf("demo_id" to id))
        RevenueGrowthEvents.track(this, "demo_summary_viewed", mapOf("demo_id" to id))
        BehaviorTracker.track("summary_viewed", mapOf("source" to "demo_summary", "demo_id" to id))
        val root = RevenueGrowthUi.root(this)
        RevenueGrowthUi.title(this, root, title)
        // Only the summary and follow-up text change per demo; the key points and the locked
        // feature list are the same for all five.
        RevenueGrowthUi.sub(this, root, "AI Summary\n\n$summary\n\nKey points:\n• Intent detected\n• Risk identified\n• Next best action ready\n\nSuggested follow-up:\n$followup\n\nLocked premium intelligence:\n🔒 Deal/payment probability score\n🔒 Customer psychology\n🔒 Objection handling\n🔒 Auto follow-up variations\n🔒 Weekly intelligence digest")
        RevenueGrowthUi.card(this, root, "Copy follow-up message", "Let user act immediately after seeing value.", "Copy message") { copy(followup) }
        RevenueGrowthUi.card(this, root, "Share follow-up on WhatsApp", "User-initiated share to their own customer/contact. Telnetia does not read contacts.", "Open WhatsApp") {
            // A plain-text share intent that carries only the follow-up text; the chooser lets the
            // user pick any app that accepts it, not only WhatsApp.
            val sendIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, followup)
            }
            BehaviorTracker.track("demo_followup_whatsapp_share_clicked", mapOf("demo_id" to id))
            startActivity(Intent.createChooser(sendIntent, "Share follow-up"))
        }
        RevenueGrowthUi.card(this, root, "Unlock full intelligence", "Premium unlocks deal score, risk, objections, follow-up variants and digest.", "Unlock with credits / Pro") {
            RevenueGrowthEvents.track(this, "locked_feature_seen", mapOf("source" to "demo_summary", "demo_id" to id))
            BehaviorTracker.paywallCtaClicked("demo_summary_lock")
            // Opens the payment screen with the "pro_monthly" plan and the "demo_summary_lock"
            // source, after logging the locked-feature event and the paywall click.
            startActivity(TelnetiaV38PaymentTrustActivity.intent(this, "pro_monthly", "demo_summary_lock"))
        }
        RevenueGrowthUi.card(this, root, "Need help choosing plan?", "Ask Smart AI Assistant before paying.", "Open Smart AI Assistant") {
            // Unlike the other help buttons, this one passes "pro_monthly" both into the prefilled
            // message and to openBusinessChat.
            WhatsAppConversion.openBusinessChat(this, "demo_summary_whatsapp", WhatsAppConversion.recommendedMessage("demo_summary", "pro_monthly", null), "pro_monthly")
        }
        RevenueGrowthUi.card(this, root, "Now scan your own recordings", "After demo value, move user to real activation.", "Scan recordings") {
            BehaviorTracker.track("scan_cta_clicked", mapOf("source" to "demo_summary"))
            startActivity(Intent(this, ScannedAudioInboxV725Activity::class.java))
        }
    }

    private fun copy(text: String) {
        runCatching {
            // If the service lookup, the cast or the clip call throws, the rest of the block is
            // abandoned, so neither the success toast nor the copy event happens.
            val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("Telnetia follow-up", text))
            Toast.makeText(this, "Follow-up copied", Toast.LENGTH_SHORT).show()
            BehaviorTracker.track("followup_copy_clicked", mapOf("source" to "demo_summary"))
        }.onFailure { Toast.makeText(this, text, Toast.LENGTH_LONG).show() }
    }
}
