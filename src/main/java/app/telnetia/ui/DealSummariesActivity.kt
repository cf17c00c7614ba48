/*
 * Shows deal insights for one call. It reads the contact name and call id from the launching
 * Intent, plays a staggered entrance on six views, and hands the call id to DealSummariesLoader to
 * fill in the content. Back and the AI report button both play a press bounce and act 100 ms
 * later. Back then finishes the screen, and the AI button opens AISummaryActivity with the same
 * call id and contact name.
 */
package app.telnetia.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.activity.ComponentActivity

import app.telnetia.R
import app.telnetia.push.TelnetiaPushRegistrar
import app.telnetia.ui.components.ProbabilityGaugeView
import app.telnetia.ui.util.V2Anim
import app.telnetia.ui.util.applyContentSystemBarPadding
import app.telnetia.ui.util.applyTelnetiaEdgeToEdge
import app.telnetia.ux.TelnetiaUxRuntimeFix

class DealSummariesActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        applyTelnetiaEdgeToEdge(this)
        super.onCreate(savedInstanceState)
        try { TelnetiaUxRuntimeFix.applySafeSystemBars(this) } catch (_: Throwable) {}
        try { TelnetiaPushRegistrar.registerNow(this) } catch (_: Throwable) {}
        setContentView(R.layout.activity_deal_insights)
        applyContentSystemBarPadding(this)

        // Without a contact_name extra, the subtitle falls back to a fixed title.
        val contactName = intent.getStringExtra("contact_name") ?: "Deal Summaries"
        findViewById<TextView>(R.id.subtitle).text = contactName

        val toolbar = findViewById<View>(R.id.toolbar)
        val gaugeCard = findViewById<View>(R.id.gaugeCard)
        val strengthsCard = findViewById<View>(R.id.strengthsCard)
        val risksCard = findViewById<View>(R.id.risksCard)
        val signalsCard = findViewById<View>(R.id.signalsCard)
        val aiBtn = findViewById<View>(R.id.btnAiReport)
        val gauge = findViewById<ProbabilityGaugeView>(R.id.probGauge)

        // Staggered fade-up entrance
        V2Anim.fadeUp(toolbar,       320L, 0L)
        // The second argument is the duration and the third is the start delay, both in ms. For
        // example, the gauge card starts at 100 ms and ends at 500 ms, and the AI button starts
        // last at 560 ms.
        V2Anim.fadeUp(gaugeCard,     400L, 100L)
        V2Anim.fadeUp(strengthsCard, 350L, 280L)
        V2Anim.fadeUp(risksCard,     350L, 360L)
        V2Anim.fadeUp(signalsCard,   350L, 440L)
        V2Anim.fadeUp(aiBtn,         400L, 560L)

        // Load data
        val callId = intent.getLongExtra("call_id", -1L)
        DealSummariesLoader.load(this, callId)

        // Back
        findViewById<View>(R.id.btnBack).setOnClickListener { v ->
            V2Anim.pressBounce(v); v.postDelayed({ finish() }, 100)
        }

        // AI Report button
        aiBtn.setOnClickListener { v ->
            V2Anim.pressBounce(v)
            // The 100 ms post lets the press bounce play before navigation starts.
            v.postDelayed({
                val reportIntent = Intent(this, AISummaryActivity::class.java).apply {
                    // This reads the call id from the activity's intent again, so it matches the
                    // callId passed to the loader above.
                    putExtra("call_id",
                        intent.getLongExtra("call_id", -1L))
                    putExtra("contact_name", contactName)
                }
                startActivity(reportIntent)
                // Zero for both animations turns off the default transition into the report
                // screen.
                @Suppress("DEPRECATION")
                overridePendingTransition(0, 0)
            }, 100)
        }
    }
}
