/*
 * Opens the AI summary screen. On create it runs several startup hooks, each allowed to fail, then
 * launches a coroutine that resolves the transcript requested by intent extras and copies it into
 * the shared V2AudioRepository. Only after that does it render the dashboard from the live list of
 * all transcripts. hydrateRequestedSummary finds the transcript on the IO dispatcher, and
 * applyTranscriptToRepository then finds or creates the matching audio item, marks it completed
 * and opens it. Any failure falls back to an empty dashboard.
 */
package app.telnetia.ui.v2

import android.os.Bundle
import android.util.Log
import androidx.lifecycle.lifecycleScope
import app.telnetia.R
import app.telnetia.TelnetiaApplication
import app.telnetia.analytics.BehaviorTracker
import app.telnetia.conversion.TelnetiaConversionBrain
import app.telnetia.data.Transcript
import app.telnetia.growth.TelnetiaV38SummaryPremiumBridge
import app.telnetia.push.TelnetiaPushRegistrar
import app.telnetia.ux.TelnetiaUxRuntimeFix
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AiSummaryV2Activity : BaseV2Activity() {
    override fun layoutRes(): Int = R.layout.v2_activity_ai_summary

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each hook sits in its own runCatching, so an exception in one does not stop the others
        // or the screen from opening.
        runCatching { TelnetiaUxRuntimeFix.applySafeSystemBars(this) }
        runCatching { TelnetiaConversionBrain.onActivityOpened(this, "AiSummaryV2Activity") }
        runCatching { TelnetiaPushRegistrar.registerNow(this) }
        runCatching { BehaviorTracker.track("summary_viewed", mapOf("screen" to "AiSummaryV2Activity")) }
        runCatching { TelnetiaV38SummaryPremiumBridge.install(this, "ai_summary_v2") }

        lifecycleScope.launch {
            runCatching {
                hydrateRequestedSummary()
                val app = applicationContext as TelnetiaApplication
                // The observer is tied to this activity's lifecycle, and a null list is rendered
                // as empty.
                app.database.transcripts().observeAll().observe(this@AiSummaryV2Activity) { transcripts ->
                    TelnetiaAiSummaryDashboard.render(this@AiSummaryV2Activity, transcripts.orEmpty())
                }
            }.onFailure { error ->
                if (error is CancellationException) throw error
                // CancellationException is rethrown above, so cancellation is not reported as an
                // error. Other failures are logged and shown in a toast, and the dashboard still
                // renders with no transcripts.
                Log.e("AiSummaryV2", "render dashboard failed: ${error.message}", error)
                android.widget.Toast.makeText(
                    this@AiSummaryV2Activity,
                    "Could not open AI Summary: ${error.message ?: "unknown error"}",
                    android.widget.Toast.LENGTH_LONG
                ).show()
                TelnetiaAiSummaryDashboard.render(this@AiSummaryV2Activity, emptyList())
            }
        }
    }

    private suspend fun hydrateRequestedSummary() {
        val requestedAudioId = intent.getStringExtra("audio_id")
        if (!requestedAudioId.isNullOrBlank()) V2AudioRepository.openItem(requestedAudioId)
        // Values of zero or less, including the -1 default, count as absent. transcript_id and
        // call_id fall back to an Int read, so senders may put either type.
        val localTranscriptId = intent.getLongExtra("local_id", -1L).takeIf { it > 0L }
        val transcriptId = intent.getLongExtra("transcript_id", -1L).takeIf { it > 0L }
            ?: intent.getIntExtra("transcript_id", -1).takeIf { it > 0 }?.toLong()
        val serverTranscriptId = intent.getLongExtra("server_transcript_id", -1L).takeIf { it > 0L }
        val callId = intent.getLongExtra("call_id", -1L).takeIf { it > 0L }
            ?: intent.getIntExtra("call_id", -1).takeIf { it > 0 }?.toLong()

        val transcript = withContext(Dispatchers.IO) {
            val dao = (applicationContext as TelnetiaApplication).database.transcripts()
            // The first non-null ID wins, in this order: local, server, transcript, call.
            // transcript_id and call_id are tried as a local ID, then as a server ID. For example,
            // call_id=42 with no local row 42 looks up server ID 42.
            when {
                localTranscriptId != null -> dao.get(localTranscriptId)
                serverTranscriptId != null -> dao.getByServerId(serverTranscriptId)
                transcriptId != null -> dao.get(transcriptId) ?: dao.getByServerId(transcriptId)
                callId != null -> dao.get(callId) ?: dao.getByServerId(callId)
                else -> null
            } ?: requestedAudioId?.let { id ->
                val item = V2AudioRepository.audioItems.firstOrNull { it.id == id } ?: return@let null
                // This runs only when no ID matched. The source is the item's content URI, or else
                // its path, and an unknown audio_id yields null.
                val source = item.contentUri ?: item.path
                dao.findLatestForSource(source, item.name)
            }
        }

        // When nothing is found, the repository is left unchanged.
        if (transcript != null) applyTranscriptToRepository(transcript, requestedAudioId)
        Log.i("AiSummaryV2", "open audio_id=$requestedAudioId local_id=$localTranscriptId transcript_id=$transcriptId server_id=$serverTranscriptId hydrated=${transcript != null}")
    }

    private fun applyTranscriptToRepository(transcript: Transcript, requestedAudioId: String?) {
        // The item named by audio_id is preferred. Otherwise the first item already linked by
        // local transcript ID is used, or by server ID when the transcript has one.
        val existing = requestedAudioId?.let { id -> V2AudioRepository.audioItems.firstOrNull { it.id == id } }
            ?: V2AudioRepository.audioItems.firstOrNull {
                it.transcriptId == transcript.id || (transcript.serverId != null && it.serverTranscriptId == transcript.serverId)
            }
        val target = existing ?: V2AudioItem(
            id = "history:${transcript.id}",
            name = transcript.sourceName,
            path = transcript.sourcePath,
            timeLabel = "History",
            durationLabel = V2AudioRepository.formatDuration(transcript.durationSeconds),
            durationSeconds = transcript.durationSeconds,
            sizeLabel = "—",
            credits = transcript.creditsCharged.coerceAtLeast(0),
            contentUri = transcript.sourcePath.takeIf { it?.startsWith("content://") == true }
        ).also { V2AudioRepository.audioItems += it }
        // This overwrites whatever the item held, leaving it finished at 100 with no error.
        target.status = V2AudioStatus.COMPLETED
        target.progress = 100
        target.transcriptId = transcript.id
        target.serverTranscriptId = transcript.serverId
        target.transcriptText = transcript.transcriptText
        target.summaryText = transcript.summaryText.orEmpty()
        target.synced = transcript.synced
        target.processedAt = transcript.createdAt
        target.lastError = null
        V2AudioRepository.openItem(target.id)
    }
}
