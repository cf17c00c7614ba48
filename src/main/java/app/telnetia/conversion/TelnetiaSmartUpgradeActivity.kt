package app.telnetia.conversion

import android.app.Activity
import android.graphics.Typeface
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.telnetia.billing.TelnetiaPaymentPlan
import app.telnetia.billing.TelnetiaPaymentPlans
import app.telnetia.databinding.ActivitySxUpgradeBinding
import app.telnetia.growth.TelnetiaV38PaymentTrustActivity
import app.telnetia.ux.TelnetiaUxRuntimeFix

/**
 * The upgrade offer that the conversion guide opens (extra `source`, e.g. "guide_pro_<screen>"):
 * Pro Monthly in the hero, the four credit packs below. Any choice goes on to the payment trust
 * screen, so the user sees how checkout and crediting work before paying.
 */
class TelnetiaSmartUpgradeActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val b = ActivitySxUpgradeBinding.inflate(layoutInflater)
        setContentView(b.root)
        runCatching { TelnetiaUxRuntimeFix.applySafeSystemBars(this) }
        val source = intent?.getStringExtra("source") ?: "smart_upgrade"
        TelnetiaConversionBrain.track(this, "upgrade_screen_seen", mapOf("source" to source))

        b.sxUpgBack.setOnClickListener { finish() }
        fill(b.sxUpgHero, TelnetiaPaymentPlans.subscription, source,
            "Telnetia Pro for regular call intelligence: summaries, follow-ups and deal signals every month.")
        listOf(b.sxUpgPack1, b.sxUpgPack2, b.sxUpgPack3, b.sxUpgPack4)
            .zip(TelnetiaPaymentPlans.creditPacks)
            .forEach { (box, plan) -> fill(box, plan, source, null) }
    }

    /** Replaces the box's placeholder content with the plan's name, text and button. */
    private fun fill(box: LinearLayout, plan: TelnetiaPaymentPlan, source: String, lead: String?) {
        box.removeAllViews()
        if (lead != null) box.addView(TextView(this).apply { text = lead; textSize = 15f })
        box.addView(TextView(this).apply {
            text = "${plan.title} · ${plan.amountLabel}"
            textSize = 17f
            typeface = Typeface.DEFAULT_BOLD
        })
        box.addView(TextView(this).apply { text = plan.subtitle; textSize = 13f })
        box.addView(Button(this).apply {
            text = plan.cta
            isAllCaps = false
            setOnClickListener {
                TelnetiaConversionBrain.track(this@TelnetiaSmartUpgradeActivity, "upgrade_plan_clicked", mapOf("plan_id" to plan.id, "source" to source))
                startActivity(TelnetiaV38PaymentTrustActivity.intent(this@TelnetiaSmartUpgradeActivity, plan.id, source))
                finish()
            }
        })
    }
}
