/*
 * Shows one saved transcript as alternating speaker bubbles, alongside an audio bar that only
 * moves in response to its own buttons, and hands off to the summary or processing screens.
 * onCreate wires the buttons and then calls resolveAndRender, which picks the audio item from
 * intent extras and loads a transcript record from the database on the IO dispatcher. When a
 * record is found, its fields are copied onto the item, and render runs afterwards in every case.
 * renderInner prefers the record's values over the item's, and openSummary forwards the same ids
 * as extras.
 */
package app.telnetia.ui.v2

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.telnetia.R
import app.telnetia.TelnetiaApplication
import app.telnetia.analytics.BehaviorTracker
import app.telnetia.data.Transcript
import app.telnetia.growth.TelnetiaV38SummaryPremiumBridge
import app.telnetia.push.TelnetiaPushRegistrar
import app.telnetia.ux.TelnetiaUxRuntimeFix
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TranscriptPlayerV2Activity : BaseV2Activity() {

    /**
     * Set only by resolveAndRender when a record is found; while null, renderInner falls back to
     * activeItem's fields.
     */
    private var localTranscript: Transcript? = null
    /**
     * Null when the screen was opened by transcript id without audio_id; processThisAudio then
     * does nothing.
     */
    private var activeItem: app.telnetia.ui.v2.V2AudioItem? = null
    /**
     * Flipped only by the play/pause button, which changes just its label and the progress bar.
     */
    private var playing: Boolean = false

    override fun layoutRes(): Int = R.layout.v2_activity_transcript_player

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Failures here are swallowed so system-bar or push setup can never stop the screen from
        // opening.
        try {
            TelnetiaUxRuntimeFix.applySafeSystemBars(this)
        } catch (e: Throwable) {
        }
        try {
            TelnetiaPushRegistrar.registerNow(this)
        } catch (e: Throwable) {
        }
        // runCatching keeps analytics and the premium bridge from failing onCreate.
        runCatching { BehaviorTracker.track("transcript_opened", mapOf("screen" to "TranscriptPlayerV2Activity")) }
        runCatching { TelnetiaV38SummaryPremiumBridge.install(this, "transcript_player") }

        val audioId = intent.getStringExtra("audio_id")
        // resolveAndRender reads audio_id again to choose activeItem.
        app.telnetia.ui.v2.V2AudioRepository.openItem(audioId)

        findViewById<View>(R.id.v2_back)?.setOnClickListener { finish() }
        findViewById<View>(R.id.v2_tab_transcript)?.setOnClickListener { selectTranscriptTab() }
        findViewById<View>(R.id.v2_tab_summary)?.setOnClickListener { openSummary() }
        findViewById<View>(R.id.v2_more)?.setOnClickListener { Toast.makeText(this, "More transcript actions coming next", Toast.LENGTH_SHORT).show() }
        findViewById<View>(R.id.v2_skip_back)?.setOnClickListener { scrubBy(-15) }
        findViewById<View>(R.id.v2_skip_forward)?.setOnClickListener { scrubBy(15) }
        findViewById<View>(R.id.v2_share)?.setOnClickListener { Toast.makeText(this, "Share transcript", Toast.LENGTH_SHORT).show() }
        findViewById<View>(R.id.v2_export)?.setOnClickListener { Toast.makeText(this, "Export transcript", Toast.LENGTH_SHORT).show() }
        findViewById<View>(R.id.v2_mark)?.setOnClickListener { Toast.makeText(this, "Marked important", Toast.LENGTH_SHORT).show() }
        findViewById<View>(R.id.v2_speed)?.setOnClickListener { Toast.makeText(this, "Speed selector", Toast.LENGTH_SHORT).show() }
        findViewById<View>(R.id.v2_process_audio)?.setOnClickListener { processThisAudio() }
        // The label swaps between two glyphs and the bar jumps to a fixed 36 when playing, back to
        // 0 when paused.
        findViewById<TextView>(R.id.v2_play_pause)?.setOnClickListener {
            playing = !playing
            (it as TextView).text = if (playing) "\u2161" else "\u25b6"
            findViewById<ProgressBar>(R.id.v2_audio_progress)?.progress = if (playing) 36 else 0
        }

        // Called last so every listener is set before the first render.
        resolveAndRender()
    }

    private fun scrubBy(seconds: Int) {
        val progress = findViewById<ProgressBar>(R.id.v2_audio_progress) ?: return
        // Only the sign of seconds is used: each tap moves the bar 10 points, clamped to 0..100,
        // so forward at 95 gives 100.
        val next = (progress.progress + if (seconds > 0) 10 else -10).coerceIn(0, 100)
        progress.progress = next
        val duration = activeItem?.durationSeconds ?: 0
        if (duration > 0) {
            // Integer math: duration 300 and bar 40 show 120 seconds. With no known duration the
            // elapsed text is left unchanged.
            findViewById<TextView>(R.id.v2_elapsed)?.text = V2AudioRepository.formatClock(duration * next / 100)
        }
        Toast.makeText(this, if (seconds > 0) "Skipped forward 15 seconds" else "Rewound 15 seconds", Toast.LENGTH_SHORT).show()
    }

    /**
     * Only restyles the two tabs; the summary tab opens another activity instead of swapping
     * content here.
     */
    private fun selectTranscriptTab() {
        findViewById<TextView>(R.id.v2_tab_transcript)?.apply {
            setBackgroundResource(R.drawable.v2_tab_selected)
            setTextColor(getColor(R.color.v2_text_primary))
            typeface = Typeface.DEFAULT_BOLD
        }
        findViewById<TextView>(R.id.v2_tab_summary)?.apply {
            background = null
            setTextColor(getColor(R.color.v2_text_secondary))
            typeface = Typeface.DEFAULT
        }
        Toast.makeText(this, "Transcript shown", Toast.LENGTH_SHORT).show()
    }

    /**
     * Lookup order: a positive local_id wins; otherwise transcriptId is tried as a local id, then
     * as a server id (a server_transcript_id extra is tried only as a server id); otherwise the
     * latest record for the active item's source is used.
     */
    private fun resolveAndRender() {
        // Missing extras default to -1, and only positive ids count.
        val localId = intent.getLongExtra("local_id", -1L)
        // The transcript id may arrive as a Long, an Int, or as a server id extra
        val localTranscriptId = intent.getLongExtra("transcript_id", -1L).takeIf { it > 0L }
            ?: intent.getIntExtra("transcript_id", -1).takeIf { it > 0 }?.toLong()
        // localTranscriptId being non-null tells the lookup to try the id as a local id before a
        // server id.
        val transcriptId = localTranscriptId
            ?: intent.getLongExtra("server_transcript_id", -1L).takeIf { it > 0L }
        val audioId = intent.getStringExtra("audio_id")
        // An audio_id not found in the list still falls back to the active or latest item.
        activeItem = if (audioId != null) {
            app.telnetia.ui.v2.V2AudioRepository.audioItems.firstOrNull { it.id == audioId } ?: app.telnetia.ui.v2.V2AudioRepository.activeOrLatestItem()
        } else if (localId > 0L || transcriptId != null) {
            // A stored transcript opened by id alone (History) belongs to no audio item: the
            // latest item would be marked done with this transcript's words.
            null
        } else {
            app.telnetia.ui.v2.V2AudioRepository.activeOrLatestItem()
        }

        // lifecycleScope ties the load to this activity; withContext moves the database work off
        // the main thread.
        lifecycleScope.launch {
            try {
                val loaded = withContext(Dispatchers.IO) {
                    val dao = (applicationContext as TelnetiaApplication).database.transcripts()
                    val found = if (localId > 0L) {
                        dao.get(localId)
                    } else {
                        transcriptId?.let {
                            // Example: transcript_id 42 as an Int becomes 42L, tried with dao.get,
                            // then getByServerId. A lone server_transcript_id of 42 goes straight
                            // to getByServerId.
                            if (localTranscriptId != null) dao.get(it) ?: dao.getByServerId(it) else dao.getByServerId(it)
                        }
                    }
                    // Fall back to the latest transcript recorded for the item's source
                    found ?: run {
                        // Leaves the IO block with no record when there is no item to search by.
                        val item = activeItem ?: return@withContext null
                        // The content URI is preferred over the file path as the source key.
                        dao.findLatestForSource(item.contentUri ?: item.path, item.name)
                    }
                }
                if (loaded != null) {
                    localTranscript = loaded
                    val item = activeItem
                    // Marks the item completed with the record's ids and text, so renderInner and
                    // openSummary read consistent values.
                    if (item != null) {
                        item.status = app.telnetia.ui.v2.V2AudioStatus.COMPLETED
                        item.progress = 100
                        item.transcriptId = loaded.id
                        item.serverTranscriptId = loaded.serverId
                        item.transcriptText = loaded.transcriptText
                        item.summaryText = loaded.summaryText.orEmpty()
                        item.synced = loaded.synced
                    }
                }
            } catch (e: Throwable) {
                // Rethrown so coroutine cancellation is not reported as a load failure.
                if (e is kotlinx.coroutines.CancellationException) throw e
                Log.e("TranscriptPlayerV2", "resolve failed: ${e.message}", e)
                Toast.makeText(this@TranscriptPlayerV2Activity, "Could not load saved transcript yet.", Toast.LENGTH_SHORT).show()
            } finally {
                // Runs after a hit, a miss or an error, so the screen always shows either
                // transcript text or a status message.
                render()
            }
        }
    }

    /**
     * Any exception from building the views becomes a log entry and a long toast rather than a
     * crash.
     */
    private fun render() {
        try {
            renderInner()
        } catch (e: Throwable) {
            Log.e("TranscriptPlayerV2", "render() crashed: ${e.message}", e)
            Toast.makeText(this, "Could not load transcript: ${e.message ?: "unknown"}", Toast.LENGTH_LONG).show()
        }
    }

    private fun renderInner() {
        val item = activeItem
        val local = localTranscript
        // Each value comes from the record first, then the item, then a default. A record with no
        // sourceName and an item named "call.m4a" shows "call.m4a".
        val sourceName = local?.sourceName ?: item?.name ?: "Audio"
        val duration = local?.durationSeconds ?: item?.durationSeconds ?: 0
        val charged = local?.creditsCharged ?: item?.credits ?: 0
        // A loaded record counts as completed even when the item's status says otherwise.
        val completed = local != null || item?.status == app.telnetia.ui.v2.V2AudioStatus.COMPLETED
        val transcriptText = local?.transcriptText ?: item?.transcriptText ?: ""

        findViewById<TextView>(R.id.v2_transcript_title)?.text = sourceName
        findViewById<TextView>(R.id.v2_transcript_meta)?.text = "${item?.timeLabel ?: "History"}   \u2022   ${V2AudioRepository.formatDuration(duration)}"
        // Completed transcripts label the credits as charged; pending ones as the expected cost.
        findViewById<TextView>(R.id.v2_transcript_credits)?.text = if (completed) "Charged: $charged cr" else "Cost: $charged cr"
        findViewById<TextView>(R.id.v2_elapsed)?.text = "00:00"
        findViewById<TextView>(R.id.v2_duration)?.text = V2AudioRepository.formatClock(duration)
        findViewById<ProgressBar>(R.id.v2_audio_progress)?.progress = 0
        // The Process button is shown only while no completed transcript is available.
        findViewById<View>(R.id.v2_process_audio)?.visibility = if (completed) View.GONE else View.VISIBLE

        // Without the list container there is nothing more to render.
        val list = findViewById<LinearLayout>(R.id.v2_transcript_list) ?: return
        list.removeAllViews()

        // Two different messages: a record exists but its text is blank, or nothing has been
        // processed yet.
        if (!completed || transcriptText.isBlank()) {
            val message = if (completed) {
                "Transcript record was found but text is not available yet. Pull down/refresh Queue, or retry this audio if it stays empty."
            } else {
                "Transcript pending. Tap Process to generate transcript and AI summary."
            }
            list.addView(V2Ui.transcriptBubble(this, "Telnetia", "00:00", message, true))
            return
        }

        // At most 80 non-blank lines are shown; the rest of the text is not rendered.
        val lines = transcriptText.lines().filter { it.isNotBlank() }.take(80)
        lines.forEachIndexed { index, rawLine ->
            // Strip "Speaker N [..]:" or "Speaker N:" prefixes; speakers alternate by line
            val body = rawLine
                .replace(Regex("^Speaker\\s*\\d+\\s*\\[[^]]+]:\\s*"), "")
                .replace(Regex("^Speaker\\s*\\d+:\\s*"), "")
            // Label, time and side come from the line index, not from the text: index 3 gives
            // "S2", the clock for 54 seconds, and the second bubble style.
            list.addView(
                V2Ui.transcriptBubble(
                    this,
                    "S${(index % 2) + 1}",
                    V2AudioRepository.formatClock(index * 18),
                    body,
                    index % 2 == 0
                )
            )
        }
    }

    /**
     * Returns silently without an item; finished items only get a toast.
     */
    private fun processThisAudio() {
        val item = activeItem ?: return
        if (item.status == app.telnetia.ui.v2.V2AudioStatus.COMPLETED || item.status == app.telnetia.ui.v2.V2AudioStatus.LOW_CONFIDENCE_DONE) {
            Toast.makeText(this, "This audio is already processed.", Toast.LENGTH_SHORT).show()
            return
        }
        // Narrows the selection to this item and prepares processing before the queue screen is
        // opened with from_process.
        V2AudioRepository.selectOnly(item.id)
        V2AudioRepository.prepareProcessing()
        startActivity(Intent(this, ProcessingQueueV2Activity::class.java).putExtra("from_process", true))
    }

    /**
     * Builds the summary intent from the item first, then from the loaded record.
     */
    private fun openSummary() {
        runCatching { BehaviorTracker.track("summary_tab_clicked", mapOf("source" to "transcript_player")) }
        val item = activeItem
        val i = Intent(this, AiSummaryV2Activity::class.java)
        if (item != null) {
            i.putExtra("audio_id", item.id)
            i.putExtra("audio_name", item.name)
            item.transcriptId?.takeIf { it > 0L }?.let {
                i.putExtra("local_id", it)
                i.putExtra("transcript_id", it)
                i.putExtra("call_id", it)
            }
            item.serverTranscriptId?.takeIf { it > 0L }?.let { i.putExtra("server_transcript_id", it) }
        }
        // Runs after the item block, so the record's ids overwrite the item's. call_id becomes the
        // server id when present: item id 7 and server id 900 send call_id 900.
        localTranscript?.let {
            i.putExtra("local_id", it.id)
            i.putExtra("transcript_id", it.id)
            i.putExtra("call_id", it.serverId ?: it.id)
            it.serverId?.let { sid -> i.putExtra("server_transcript_id", sid) }
            i.putExtra("audio_name", it.sourceName)
        }
        startActivity(i)
    }

    companion object {
        const val EXTRA_AUTO_SHOW_PROCESS = "extra_auto_show_process"
        const val EXTRA_PROCESS_SINGLE_ID = "extra_process_single_id"
        const val EXTRA_PROCESS_SINGLE_NAME = "extra_process_single_name"
    }
}
