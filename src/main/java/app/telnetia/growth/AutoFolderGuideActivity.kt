/*
 * Shows a help screen for finding call-recording folders and sends the user on to the scan screen,
 * the system folder-tree picker, the demo summaries or a WhatsApp help chat. onCreate logs the
 * view to two trackers and then builds the layout once through RevenueGrowthUi, passing the source
 * label into each tracked click. A folder chosen in the picker comes back through
 * onActivityResult, which matches the request by REQ_FOLDER and keeps read access to the returned
 * tree.
 */
package app.telnetia.growth

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.telnetia.analytics.BehaviorTracker
import app.telnetia.conversion.WhatsAppConversion
import app.telnetia.ui.v2.ScannedAudioInboxV725Activity
import app.telnetia.ux.TelnetiaUxRuntimeFix

class AutoFolderGuideActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Wrapped in runCatching so a failure while styling the system bars does not stop the
        // screen from being created.
        runCatching { TelnetiaUxRuntimeFix.applySafeSystemBars(this) }
        // Falls back to "folder_guide" when the intent or the extra is missing, as with the plain
        // launch from RevenueGrowthActivity; the empty-inbox screen passes "empty_inbox_rescue"
        // instead.
        val source = intent?.getStringExtra("source") ?: "folder_guide"
        RevenueGrowthEvents.track(this, "auto_folder_guide_seen", mapOf("source" to source))
        BehaviorTracker.track("folder_guide_seen", mapOf("source" to source))
        render(source)
    }

    private fun render(source: String) {
        val root = RevenueGrowthUi.root(this)
        RevenueGrowthUi.title(this, root, "Find your call recordings")
        RevenueGrowthUi.sub(this, root, "Most drop-offs happen when users cannot find recordings. Try these Indian Android folders:\n\n• Vivo / iQOO: Recordings, PhoneRecord, Recorder\n• Xiaomi / Redmi: MIUI/sound_recorder/call_rec\n• Samsung: Recordings / Call\n• Realme / Oppo: Recordings / Call Recordings\n• OnePlus: Recordings / Record / Call\n• Truecaller: Truecaller recordings folder\n• WhatsApp voice notes: WhatsApp/Media/WhatsApp Voice Notes\n\nChoose only a user-granted folder. Telnetia should never read contacts/call logs.")
        RevenueGrowthUi.card(this, root, "Open Telnetia scan", "Choose folder and scan permitted recordings.", "Open scan") {
            BehaviorTracker.track("folder_guide_scan_clicked", mapOf("source" to source))
            startActivity(Intent(this, ScannedAudioInboxV725Activity::class.java))
        }
        RevenueGrowthUi.card(this, root, "Pick folder manually", "Open Android folder picker and grant access to the recording folder.", "Choose folder") {
            BehaviorTracker.track("folder_picker_clicked", mapOf("source" to source))
            // Fall back to the scan screen when no folder picker can be opened.
            runCatching { startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQ_FOLDER) }.onFailure {
                startActivity(Intent(this, ScannedAudioInboxV725Activity::class.java))
            }
        }
        RevenueGrowthUi.card(this, root, "No recordings? Try demo", "Still show value even if the device has no call recordings yet.", "Try demo summary") {
            // The demo screen is tagged with a fixed "folder_guide" source rather than the source
            // this screen received.
            startActivity(Intent(this, DemoCallsActivity::class.java).putExtra("source", "folder_guide"))
        }
        RevenueGrowthUi.card(this, root, "Need help finding folder?", "Open WhatsApp Business help with a prefilled setup message.", "Smart AI help") {
            WhatsAppConversion.openBusinessChat(this, "folder_guide_help", WhatsAppConversion.recommendedMessage("folder_guide_help", null, null), null)
        }
    }

    // The granted folder is kept, so the scan can read it after restarts.
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // All three checks must pass: a cancelled picker returns a result other than RESULT_OK,
        // and a result with no data Uri is skipped.
        if (requestCode == REQ_FOLDER && resultCode == RESULT_OK && uri != null) {
            // Only read access is persisted, and if the grant cannot be taken the exception is
            // swallowed without telling the user.
            runCatching { contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        }
    }

    private companion object { const val REQ_FOLDER = 2901 }
}
