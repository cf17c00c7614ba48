/*
 * Shows the details of one audio file and sends its action buttons to the processing, transcript,
 * summary, follow-up and deal-radar screens. onCreate takes each field from the intent extras
 * first, then from the V2AudioRepository item whose id matches EXTRA_ID, then from fixed defaults.
 * The click listeners capture the resolved item, transcriptId and transcript. isProcessed uses
 * them to decide whether the transcript and summary buttons open their screens or show a toast.
 * openTranscript builds the player intent shared by the process and transcript buttons.
 */
package app.telnetia.ui.v2

import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import app.telnetia.R
import app.telnetia.notifications.TelnetiaPushNotifier
import app.telnetia.push.TelnetiaPushRegistrar
import app.telnetia.ux.TelnetiaUxRuntimeFix

class AudioDetailV2Activity : AppCompatActivity() {

    /**
     * onCreate reads these keys. The last three process keys are written when the file is handed
     * to the inbox screen.
     */
    companion object {
        const val EXTRA_ID = "extra_id"
        const val EXTRA_NAME = "extra_name"
        const val EXTRA_DURATION = "extra_duration"
        const val EXTRA_SIZE = "extra_size"
        const val EXTRA_CREDITS = "extra_credits"
        const val EXTRA_STATUS = "extra_status"
        const val EXTRA_TRANSCRIPT = "extra_transcript"
        const val EXTRA_SUMMARY = "extra_summary"

        const val EXTRA_PROCESS_SINGLE_ID = "extra_process_single_id"
        const val EXTRA_PROCESS_SINGLE_NAME = "extra_process_single_name"
        const val EXTRA_AUTO_SHOW_PROCESS = "extra_auto_show_process"
        const val EXTRA_TRANSCRIPT_ID = "extra_transcript_id"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Failures in system-bar setup and push registration are swallowed, so neither can stop
        // the screen from opening.
        try {
            TelnetiaUxRuntimeFix.applySafeSystemBars(this)
        } catch (_: Throwable) {}
        try {
            TelnetiaPushRegistrar.registerNow(this)
        } catch (_: Throwable) {}


        // This runs before setContentView, so the theme call comes before the layout is set.
        V2Theme.apply(this)

        setContentView(R.layout.v2_activity_audio_detail)

        val id = intent.getStringExtra(EXTRA_ID)
        // With no id, or no matching item, item stays null and every later value falls back to
        // extras or defaults.
        val item = if (id != null) {
            V2AudioRepository.audioItems.firstOrNull { it.id == id }
        } else {
            null
        }

        
        // The Long read comes first. If the extra was stored as an Int, getLongExtra returns the
        // default, so the Int read recovers it: an Int 42 gives 0 from the first read, then 42L.
        // Values of zero or below count as absent, and the final 0L means no transcript id.
        val transcriptId = intent.getLongExtra(EXTRA_TRANSCRIPT_ID, 0L).takeIf { it > 0L }
            ?: intent.getIntExtra(EXTRA_TRANSCRIPT_ID, 0).takeIf { it > 0 }?.toLong()
            ?: item?.transcriptId
            ?: item?.serverTranscriptId
            ?: 0L

        val name = intent.getStringExtra(EXTRA_NAME) ?: item?.name ?: "Audio File"
        val duration = intent.getStringExtra(EXTRA_DURATION) ?: item?.durationLabel ?: "—"
        val size = intent.getStringExtra(EXTRA_SIZE) ?: item?.sizeLabel ?: "—"
        // An explicit credits extra overrides the item's credits. The default is used only when
        // the extra is missing.
        val credits = intent.getIntExtra(EXTRA_CREDITS, item?.credits ?: 0)
        // With no item, a temporary V2AudioItem is built from the resolved name, duration, size
        // and credits, so statusText can still produce a label.
        val status = intent.getStringExtra(EXTRA_STATUS)
            ?: V2AudioRepository.statusText(item ?: V2AudioItem("", name, "", "", duration, 0, size, credits))
        val transcript = intent.getStringExtra(EXTRA_TRANSCRIPT)
            ?: item?.transcriptText
        val summary = intent.getStringExtra(EXTRA_SUMMARY)
            ?: item?.summaryText

        // Safe calls skip any view missing from the layout without failing.
        findViewById<TextView>(R.id.v2_detail_title)?.text = name
        findViewById<TextView>(R.id.v2_detail_meta)?.text = "◷ $duration   •   $size   •   ✦ $credits credits"
        findViewById<TextView>(R.id.v2_detail_status)?.text = status

        findViewById<android.view.View>(R.id.v2_detail_back)?.setOnClickListener { finish() }

        findViewById<android.view.View>(R.id.v2_detail_action_process)?.setOnClickListener {
            // The notification is posted only in the branches that hand the file on for
            // processing. A processed file opens its transcript rather than being
            // queued again.
            if (isProcessed(item, transcriptId, transcript)) {
                openTranscript(id, name, transcriptId, item)
            } else if (item != null) {
                // Runs before the queue screen opens, so only this item is selected when it
                // starts.
                V2AudioRepository.selectOnly(item.id)
                TelnetiaPushNotifier.processingStarted(this, "AI insight generation")
                startActivity(android.content.Intent(this, ProcessingQueueV2Activity::class.java).putExtra("from_process", true))
            } else if (!id.isNullOrBlank()) {
                TelnetiaPushNotifier.processingStarted(this, "AI insight generation")
                val intent = android.content.Intent(this, app.telnetia.ui.v2.ScannedAudioInboxV725Activity::class.java)
                intent.putExtra(EXTRA_PROCESS_SINGLE_ID, id)
                intent.putExtra(EXTRA_PROCESS_SINGLE_NAME, name)
                intent.putExtra(EXTRA_AUTO_SHOW_PROCESS, true)
                startActivity(intent)
            } else {
                android.widget.Toast.makeText(this, "Unable to process this file. Please rescan audio first.", android.widget.Toast.LENGTH_LONG).show()
            }
        }

        findViewById<android.view.View>(R.id.v2_detail_action_transcript)?.setOnClickListener {
            if (!isProcessed(item, transcriptId, transcript)) {
                android.widget.Toast.makeText(this, "Process first to unlock the transcript.", android.widget.Toast.LENGTH_LONG).show()
            } else {
                openTranscript(id, name, transcriptId, item)
            }

        }

        findViewById<android.view.View>(R.id.v2_detail_action_summary)?.setOnClickListener {
            if (!isProcessed(item, transcriptId, transcript)) {
                android.widget.Toast.makeText(this, "Process first to generate the AI summary.", android.widget.Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            val intent = android.content.Intent(this, AiSummaryV2Activity::class.java)
            intent.putExtra("audio_id", id)
            intent.putExtra("audio_name", name)
            // transcript_id and call_id carry the same value and are added only when it is
            // positive. local_id and server_transcript_id come from the item, whichever source
            // supplied transcriptId.
            if (transcriptId > 0L) {
                intent.putExtra("transcript_id", transcriptId)
                intent.putExtra("call_id", transcriptId)
            }
            item?.transcriptId?.takeIf { it > 0L }?.let { intent.putExtra("local_id", it) }
            item?.serverTranscriptId?.takeIf { it > 0L }?.let { intent.putExtra("server_transcript_id", it) }
            startActivity(intent)
        }

        // Follow-up and deal radar have no processed check. Null transcript or summary is sent as
        // an empty string.
        findViewById<android.view.View>(R.id.v2_detail_action_followup)?.setOnClickListener {
            val intent = android.content.Intent(this, FollowUpStudioV2Activity::class.java)
            intent.putExtra("extra_transcript", transcript ?: "")
            intent.putExtra("extra_summary", summary ?: "")
            intent.putExtra("extra_call_name", name)
            startActivity(intent)
        }

        findViewById<android.view.View>(R.id.v2_detail_action_dealradar)?.setOnClickListener {
            val intent = android.content.Intent(this, DealSignalRadarV2Activity::class.java)
            intent.putExtra("extra_transcript", transcript ?: "")
            intent.putExtra("extra_call_name", name)
            startActivity(intent)
        }
    }



    /**
     * Returns true on the first of five signals that match. For example, transcriptId 0 and
     * transcript null, but item status COMPLETED, gives true. With a null item, only the first two
     * checks can succeed.
     */
    private fun isProcessed(item: V2AudioItem?, transcriptId: Long, transcript: String?): Boolean {
        if (transcriptId > 0L) return true
        if (!transcript.isNullOrBlank()) return true
        if (item?.status == V2AudioStatus.COMPLETED) return true
        if (item?.status == V2AudioStatus.LOW_CONFIDENCE_DONE) return true
        if (!item?.transcriptText.isNullOrBlank()) return true
        return false
    }

    private fun openTranscript(id: String?, name: String?, transcriptId: Long, item: V2AudioItem?) {
        val intent = android.content.Intent(this, TranscriptPlayerV2Activity::class.java)
        intent.putExtra("audio_id", id)
        intent.putExtra("audio_name", name)
        if (transcriptId > 0L) intent.putExtra("transcript_id", transcriptId)
        // The item's local id overwrites the transcript_id set just above. For example, a resolved
        // id of 42 and an item.transcriptId of 7 send transcript_id 7.
        item?.transcriptId?.takeIf { it > 0L }?.let {
            intent.putExtra("local_id", it)
            intent.putExtra("transcript_id", it)
        }
        item?.serverTranscriptId?.takeIf { it > 0L }?.let { intent.putExtra("server_transcript_id", it) }
        startActivity(intent)
    }

}
