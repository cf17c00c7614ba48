/*
 * Shown when a scan finds no recordings, this screen logs the empty state to three sinks and
 * offers four ways forward: the demo summaries, the folder guide, a repeated scan or a WhatsApp
 * help chat. The whole layout is built once in onCreate, and no state is kept between taps.
 */
package app.telnetia.growth

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.telnetia.analytics.BehaviorTracker
import app.telnetia.conversion.WhatsAppConversion
import app.telnetia.ui.v2.ScannedAudioInboxV725Activity
import app.telnetia.ux.TelnetiaUxRuntimeFix

class EmptyInboxRescueActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        runCatching { TelnetiaUxRuntimeFix.applySafeSystemBars(this) }
        RevenueGrowthEvents.track(this, "inbox_empty_rescue_seen")
        BehaviorTracker.track("inbox_empty_seen", mapOf("source" to "empty_inbox_rescue"))
        // Also stored in the journey state, unlike the folder guide, which only sends events.
        TelnetiaV38JourneyState.record(this, "inbox_empty_seen")
        val root = RevenueGrowthUi.root(this)
        RevenueGrowthUi.title(this, root, "No recordings found yet")
        RevenueGrowthUi.sub(this, root, "Do not lose users here. Give a clear next action: folder help, sample AI value, or WhatsApp setup guidance.")
        RevenueGrowthUi.card(this, root, "Try sample AI Summary", "See the value immediately without needing recordings.", "Try demo") {
            // The demo and the folder guide are both given "empty_inbox_rescue" as their source,
            // so their own view events are tagged with it.
            startActivity(Intent(this, DemoCallsActivity::class.java).putExtra("source", "empty_inbox_rescue"))
        }
        RevenueGrowthUi.card(this, root, "Find recording folder", "Guide users to common Indian Android call recording folders.", "Open folder guide") {
            startActivity(Intent(this, AutoFolderGuideActivity::class.java).putExtra("source", "empty_inbox_rescue"))
        }
        RevenueGrowthUi.card(this, root, "Scan again", "Return to Telnetia scan flow.", "Scan recordings") {
            BehaviorTracker.track("scan_retry_clicked", mapOf("source" to "empty_inbox_rescue"))
            // Starts the scan screen again without a source extra; only the tracker event records
            // where the retry came from.
            startActivity(Intent(this, ScannedAudioInboxV725Activity::class.java))
        }
        RevenueGrowthUi.card(this, root, "Need setup help?", "Ask Smart AI Assistant. User-initiated only.", "Smart AI help") {
            WhatsAppConversion.openBusinessChat(this, "empty_inbox_folder_help", WhatsAppConversion.recommendedMessage("empty_inbox_folder_help", null, null), null)
        }
    }
}
