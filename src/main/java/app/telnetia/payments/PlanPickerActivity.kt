package app.telnetia.payments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.telnetia.analytics.BehaviorTracker
import app.telnetia.billing.BillingProviderFactory
import app.telnetia.billing.TelnetiaPaymentPlan
import app.telnetia.billing.TelnetiaPaymentPlans
import app.telnetia.conversion.TelnetiaConversionEngine
import app.telnetia.databinding.ItemPlanBinding
import app.telnetia.growth.TelnetiaV38JourneyState
import app.telnetia.ux.TelnetiaUxRuntimeFix

/**
 * Lists the monthly plan and the credit packs; tapping one starts its checkout through
 * [PaymentEntry]. The plan given in the intent (normalised the same way checkout does) is marked
 * as selected. Leaving may first get the conversion engine's "payment not completed" prompt.
 */
class PlanPickerActivity : Activity() {

    companion object {
        const val EXTRA_PLAN_ID = "plan_id"

        /** [planId] may be null or unknown: the picker then marks the plan checkout falls back to. */
        @JvmStatic
        fun intent(context: Context, planId: String?): Intent =
            Intent(context, PlanPickerActivity::class.java).apply {
                if (planId != null) putExtra(EXTRA_PLAN_ID, planId)
            }
    }

    private var selectedPlanId: String = TelnetiaPaymentPlans.normalize(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        runCatching { TelnetiaUxRuntimeFix.applySafeSystemBars(this) }
        selectedPlanId = TelnetiaPaymentPlans.normalize(intent?.getStringExtra(EXTRA_PLAN_ID))
        val source = intent?.getStringExtra("source") ?: "plan_picker"
        runCatching { BehaviorTracker.paywallSeen(source) }

        val list = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(18), dp(18), dp(28))
        }
        list.addView(TextView(this).apply {
            text = "Choose credits or Pro"
            textSize = 24f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(Color.WHITE)
        })
        list.addView(TextView(this).apply {
            text = "Credits pay for transcripts, summaries and follow-ups. They are added only after the payment is verified."
            textSize = 14f
            setTextColor(0xFFD1D5DB.toInt())
            setPadding(0, dp(6), 0, dp(10))
        })
        TelnetiaPaymentPlans.all.forEach { plan -> list.addView(planRow(list, plan, source)) }
        list.addView(TextView(this).apply {
            text = BillingProviderFactory.current(this@PlanPickerActivity).footerHint()
            textSize = 12f
            setTextColor(0xFF9CA3AF.toInt())
            setPadding(0, dp(12), 0, 0)
        })
        setContentView(ScrollView(this).apply {
            isFillViewport = true
            setBackgroundColor(0xFF0B1224.toInt())
            addView(list, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        })
        // Outside India the rupee prices give way to a notice and checkout labels are disabled.
        InternationalPricing.applyTo(this)
        // A retry arrival (from a dropped checkout) may bring back the recovery prompt.
        runCatching { TelnetiaConversionEngine.onPlanPickerShown(this) }
    }

    private fun planRow(parent: LinearLayout, plan: TelnetiaPaymentPlan, source: String): LinearLayout {
        val row = ItemPlanBinding.inflate(layoutInflater, parent, false)
        val selected = plan.id == selectedPlanId
        row.ipLabel.text = (if (selected) "✓ " else "") + "${plan.title} · ${plan.badge}"
        row.ipCredits.text = plan.subtitle
        row.ipAmount.text = "${plan.amountLabel} — ${plan.cta}"
        listOf(row.ipLabel, row.ipCredits, row.ipAmount).forEach { it.setTextColor(Color.WHITE) }
        row.root.setBackgroundColor(if (selected) 0xFF1E3A5F.toInt() else 0xFF111827.toInt())
        row.root.isClickable = true
        // The row is the checkout button: it follows its amount label, which InternationalPricing
        // disables for a checkout it blocks.
        row.root.setOnClickListener { if (row.ipAmount.isEnabled) choose(plan, source) }
        row.root.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            setMargins(0, dp(6), 0, dp(6))
        }
        return row.root
    }

    private fun choose(plan: TelnetiaPaymentPlan, source: String) {
        selectedPlanId = plan.id
        runCatching { BehaviorTracker.planSelected(plan.id) }
        runCatching { TelnetiaV38JourneyState.record(this, "plan_selected", mapOf("plan_id" to plan.id, "source" to source)) }
        PaymentEntry.launchCheckout(this, plan.id)
        finish()
    }

    @Deprecated("Deprecated in Android framework; kept for the exit prompt")
    override fun onBackPressed() {
        // The engine shows its prompt at most every few seconds; otherwise Back leaves at once.
        val prompted = runCatching {
            TelnetiaConversionEngine.showPlanExitBackoff(this, selectedPlanId, { }, { finish() })
        }.getOrDefault(false)
        if (!prompted) {
            @Suppress("DEPRECATION")
            super.onBackPressed()
        }
    }

    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
}
