package app.telnetia.growth

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.telnetia.analytics.BehaviorTracker
import app.telnetia.ux.TelnetiaUxRuntimeFix

/**
 * Asks what the user records calls for. The choice is saved in [TelnetiaV38JourneyState], where the
 * journey card reads it back, and the demo opens next; the demo uses the choice only to hide its
 * "Personalize demo" card (and to tag its events).
 */
class TelnetiaV38UseCaseActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        runCatching { TelnetiaUxRuntimeFix.applySafeSystemBars(this) }
        val source = intent?.getStringExtra("source") ?: "use_case"
        BehaviorTracker.track("use_case_screen_seen", mapOf("source" to source))
        val root = RevenueGrowthUi.root(this)
        RevenueGrowthUi.title(this, root, "What do you use Telnetia for?")
        RevenueGrowthUi.sub(this, root, "Pick one. Telnetia shapes its sample summary and tips around it; you can change it later.")
        // The ids are the ones the journey state reads back as labels.
        useCase(root, source, "sales", "Sales calls", "Leads, pricing talks, objections and next steps.")
        useCase(root, source, "support", "Customer support", "Complaints, urgency, escalation and owner actions.")
        useCase(root, source, "payment", "Payment follow-up", "Promises to pay, reminders and payment risk.")
        useCase(root, source, "business", "Business leads", "Partner and vendor calls with decisions to track.")
        useCase(root, source, "interview", "Interviews", "Feedback, strengths, gaps and preparation.")
        useCase(root, source, "personal", "Personal call notes", "Clear notes, decisions and reminders.")
    }

    private fun useCase(root: android.widget.LinearLayout, source: String, id: String, title: String, body: String) {
        RevenueGrowthUi.card(this, root, title, body, "Use for $title") {
            TelnetiaV38JourneyState.setUseCase(this, id)
            BehaviorTracker.track("use_case_chosen", mapOf("source" to source, "use_case" to id))
            startActivity(Intent(this, DemoCallsActivity::class.java).putExtra("source", "use_case_$source").putExtra("use_case", id))
            finish()
        }
    }
}
