/*
 * Builds a hub of five cards, each opening one growth screen: the scan deep link, the demo calls,
 * the folder guide, the empty-inbox rescue or the smart paywall. Only the screen view and the
 * first-summary click are logged here; the demo, folder-guide and rescue screens log their own
 * views when they start.
 */
package app.telnetia.growth

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import app.telnetia.ux.TelnetiaUxRuntimeFix

class RevenueGrowthActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        runCatching { TelnetiaUxRuntimeFix.applySafeSystemBars(this) }
        RevenueGrowthEvents.track(this, "revenue_growth_home_viewed")
        val root = RevenueGrowthUi.root(this)
        RevenueGrowthUi.title(this, root, "Try Telnetia AI before paying")
        RevenueGrowthUi.sub(this, root, "Get users to the first AI value moment: sample calls, folder guide, first summary CTA, preview lock, and smart upgrade.")

        RevenueGrowthUi.card(this, root, "🎁 First AI Summary CTA", "Guide free users to generate one useful AI summary before showing strong payment ask.", "Start first AI Summary") {
            RevenueGrowthEvents.track(this, "first_ai_summary_cta_clicked")
            runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("telnetia://scan?source=first_summary_free"))) }
        }
        RevenueGrowthUi.card(this, root, "🧪 Demo sample calls", "Users without recordings can instantly see summary, risks, follow-up and locked premium insights.", "Try demo calls") {
            // No source extra is added here, so DemoCallsActivity and AutoFolderGuideActivity fall
            // back to "demo_calls" and "folder_guide".
            startActivity(Intent(this, DemoCallsActivity::class.java))
        }
        RevenueGrowthUi.card(this, root, "📁 Auto folder guide", "Help users find call recording folders on Vivo, Oppo, Realme, Xiaomi, Samsung, OnePlus and Truecaller.", "Find recording folder") {
            startActivity(Intent(this, AutoFolderGuideActivity::class.java))
        }
        RevenueGrowthUi.card(this, root, "📭 Empty inbox rescue", "Never leave free users stuck on an empty inbox. Give demo, folder guide and scan action.", "Open rescue flow") {
            startActivity(Intent(this, EmptyInboxRescueActivity::class.java))
        }
        RevenueGrowthUi.card(this, root, "🔒 AI preview lock", "Show partial value free and lock revenue features like deal score, follow-up draft and export.", "See unlock screen") {
            startActivity(Intent(this, SmartPaywallActivity::class.java))
        }
    }
}
