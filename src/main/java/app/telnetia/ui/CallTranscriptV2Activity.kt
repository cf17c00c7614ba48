/*
 * Shows one call's transcript as a list of animated sentence rows and, when asked, each speaker's
 * share of the talk, with a button that opens the AI summary screen for the same call. onCreate
 * reads call_id, local_id and the labels from the intent, wires up the tabs and buttons, then
 * starts loadTranscript. Both loaders fall back to resolveLatestTranscriptId when no positive id
 * is given. loadTranscript stores the id it used in resolvedTranscriptId, and loadSpeakers reads
 * it first, so both tabs normally show the same transcript. Network work runs on Dispatchers.IO,
 * and views are only touched back in lifecycleScope on the main thread.
 */
package app.telnetia.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import app.telnetia.util.CrashLogger
import app.telnetia.R
import app.telnetia.api.ApiClient
import app.telnetia.auth.SessionManager
import app.telnetia.push.TelnetiaPushRegistrar
import app.telnetia.ui.util.V2Anim
import app.telnetia.ui.util.applyContentSystemBarPadding
import app.telnetia.ui.util.applyTelnetiaEdgeToEdge
import app.telnetia.ui.util.applySystemBarPadding
import app.telnetia.ui.v2.AiSummaryV2Activity
import app.telnetia.ux.TelnetiaUxRuntimeFix
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.Locale
import app.telnetia.util.TelnetiaDomain

/**
 * Call Transcript V2 — transcript viewer.
 * Intent extras: call_id, local_id, contact_name, time_label
 */
class CallTranscriptV2Activity : ComponentActivity() {
    /**
     * A value of -1 means the extra was absent; the loaders treat any value <= 0 as "no id".
     */
    private var callId = -1L
    private var localId = -1L
    /**
     * Set only by loadTranscript once it has chosen a positive id. If the speakers tab is opened
     * before that happens, loadSpeakers resolves an id on its own.
     */
    private var resolvedTranscriptId = -1L

    override fun onCreate(savedInstanceState: Bundle?) {
            applyTelnetiaEdgeToEdge(this)
            super.onCreate(savedInstanceState)
            // Failures in these setup helpers are swallowed, so the screen still opens.
            try { TelnetiaUxRuntimeFix.applySafeSystemBars(this) } catch (_: Throwable) {}
            try { TelnetiaPushRegistrar.registerNow(this) } catch (_: Throwable) {}
        setContentView(R.layout.activity_call_transcript_v2)
        applyContentSystemBarPadding(this)

        val root = findViewById<View>(R.id.root)
        applySystemBarPadding(root)

        callId = intent.getLongExtra("call_id", -1L)
        localId = intent.getLongExtra("local_id", -1L)

        // When the extras are missing, the title falls back to "Recording" and the subtitle stays
        // empty.
        val contactName = intent.getStringExtra("contact_name") ?: "Recording"
        val timeLabel = intent.getStringExtra("time_label") ?: ""
        findViewById<TextView>(R.id.title).text = contactName
        findViewById<TextView>(R.id.subtitle).text = timeLabel

        // Entrance animations
        V2Anim.fadeUp(findViewById(R.id.toolbar), 320, 0)
        V2Anim.fadeUp(findViewById(R.id.waveformCard), 400, 100)
        V2Anim.fadeUp(findViewById(R.id.tabBar), 320, 250)
        V2Anim.fadeUp(findViewById(R.id.btnAiReport), 400, 400)

        findViewById<View>(R.id.btnBack).setOnClickListener {
            V2Anim.pressBounce(it)
            // finish runs 100 ms after the press animation starts; the overridden finish below
            // also drops the exit transition.
            it.postDelayed({ finish() }, 100)
        }

        // Tab switching
        val transcriptTab = findViewById<TextView>(R.id.tabTranscript)
        val speakersTab = findViewById<TextView>(R.id.tabSpeakers)
        val transcriptPanel = findViewById<View>(R.id.transcriptPanel)
        val speakersPanel = findViewById<View>(R.id.speakersPanel)

        // The two tab handlers mirror each other: one panel is shown and the other set to GONE.
        // Only the speakers tab triggers a network load.
        transcriptTab.setOnClickListener {
            V2Anim.pressBounce(it)
            transcriptTab.setBackgroundResource(R.drawable.bg_v2_tab_active)
            speakersTab.setBackgroundResource(R.drawable.bg_v2_tab_inactive)
            transcriptPanel.visibility = View.VISIBLE; speakersPanel.visibility = View.GONE
        }
        speakersTab.setOnClickListener {
            V2Anim.pressBounce(it)
            speakersTab.setBackgroundResource(R.drawable.bg_v2_tab_active)
            transcriptTab.setBackgroundResource(R.drawable.bg_v2_tab_inactive)
            speakersPanel.visibility = View.VISIBLE; transcriptPanel.visibility = View.GONE
            // Called on every tap, but it returns at once after a successful load. After a
            // failure, the next tap tries again.
            loadSpeakers()
        }

        // AI Report button
        findViewById<View>(R.id.btnAiReport).setOnClickListener {
            V2Anim.pressBounce(it)
            // Forwards the callId from the intent, not resolvedTranscriptId. If the screen opened
            // without call_id, the summary screen receives -1.
            it.postDelayed({
                val intent = Intent(this, AiSummaryV2Activity::class.java)
                intent.putExtra("call_id", callId)
                intent.putExtra("local_id", localId)
                intent.putExtra("contact_name", contactName)
                startActivity(intent)
                overridePendingTransition(0, 0)
            }, 100)
        }

        loadTranscript()
    }

    /**
     * Every finish call, including the back button's, also suppresses the system close animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    private fun loadTranscript() {
        val loading = findViewById<View>(R.id.loadingView)
        val container = findViewById<LinearLayout>(R.id.sentenceContainer)
        val durationTv = findViewById<TextView>(R.id.durationText)
        findViewById<TextView>(R.id.errorText).visibility = View.GONE
        loading.visibility = View.VISIBLE

        lifecycleScope.launch {
            // The callId from the intent wins; the home feed is only asked when it is missing or
            // not positive.
            var tid: Long = callId
            if (tid <= 0) {
                tid = resolveLatestTranscriptId()
            }
            if (tid <= 0) {
                loading.visibility = View.GONE
                // The empty-state message goes into the sentence list as a single row.
                addSentence(container, "No transcript selected yet — process a recording from Inbox.", 0)
                return@launch
            }
            resolvedTranscriptId = tid
            try {
                val bearer = SessionManager.bearerHeader(this@CallTranscriptV2Activity)
                val resp = withContext(Dispatchers.IO) { ApiClient.api.getTranscriptDetail(bearer, tid) }
                loading.visibility = View.GONE
                // A failed response or a null body skips this block and reaches the shared
                // fallback below.
                if (resp.isSuccessful && resp.body() != null) {
                    val d = resp.body()!!
                    // Example: 125 seconds in language "en" gives "2m 05s  •  EN".
                    durationTv.text = String.format("%dm %02ds  •  %s",
                        d.durationSeconds / 60, d.durationSeconds % 60, d.language.uppercase())
                    val raw = d.transcriptText
                    // Splits on whitespace that follows ".", "!", "?" or "।"; the lookbehind keeps
                    // the punctuation on each sentence. "Hi. How are you? Fine" gives "Hi.", "How
                    // are you?" and "Fine". Empty pieces are dropped.
                    val sentences = raw.split(Regex("(?<=[.!?।])\\s+")).filter { it.isNotBlank() }
                    if (sentences.isEmpty()) {
                        // A blank transcript yields no sentences and is shown as not ready.
                        addSentence(container, if (raw.isBlank()) "Transcript not ready yet — try again in a moment." else raw, 0)
                    } else {
                        // The index goes to addSentence, which uses it for the staggered entrance.
                        sentences.forEachIndexed { i, s -> addSentence(container, s.trim(), i) }
                    }
                    return@launch
                }
            } catch (e: Throwable) { CrashLogger.logInfo("CallTranscriptV2", "fetch failed: ${e.message}") }
            // Reached after an exception or an unsuccessful or empty response; it clears the
            // duration line.
            loading.visibility = View.GONE
            durationTv.text = ""
            addSentence(container, "Transcript not ready yet — try again in a moment.", 0)
        }
    }

    /**
     * One client is shared by every speaker request made from this activity.
     */
    private val speakerClient = OkHttpClient()
    /**
     * Becomes true only after the speaker rows have been drawn, so empty, "detail" and error
     * results can be retried.
     */
    private var speakersLoaded = false

    private fun loadSpeakers() {
        if (speakersLoaded) return
        val panel = findViewById<LinearLayout?>(R.id.speakersPanel) ?: return
        // Clears the panel's gravity so rows stack from the top; status messages centre their own
        // text instead.
        panel.gravity = android.view.Gravity.NO_GRAVITY
        panel.removeAllViews()
        addSpeakerStatus(panel, "Loading speaker insights…")

        lifecycleScope.launch {
            // Order of preference: the id the transcript tab used, then the intent's callId, then
            // the newest id from the home feed.
            val tid = when {
                resolvedTranscriptId > 0 -> resolvedTranscriptId
                callId > 0 -> callId
                else -> resolveLatestTranscriptId()
            }
            if (tid <= 0) {
                panel.removeAllViews()
                addSpeakerStatus(panel, "No processed transcript yet — record or upload a call first.")
                return@launch
            }
            try {
                val payload = withContext(Dispatchers.IO) {
                    val req = Request.Builder()
                        .url("${TelnetiaDomain.API_BASE_URL.trimEnd('/')}/api/mobile/speakers/$tid")
                        .apply {
                            val bearer = SessionManager.bearerHeader(this@CallTranscriptV2Activity)
                            // The Authorization header is only sent when the session gives a
                            // non-blank bearer.
                            if (bearer.isNotBlank()) addHeader("Authorization", bearer)
                        }
                        .build()
                    // The HTTP status is not checked; whatever body comes back is parsed. An empty
                    // body becomes "{}", which leads to the "pending" message.
                    speakerClient.newCall(req).execute().use { resp ->
                        resp.body?.string() ?: "{}"
                    }
                }
                val json = JSONObject(payload)
                // Any response with a "detail" key is treated as a message to show, whatever the
                // status code.
                if (json.has("detail")) {
                    panel.removeAllViews()
                    addSpeakerStatus(panel, json.optString("detail", "No speaker data yet."))
                    return@launch
                }
                val speakers = json.optJSONArray("speakers")
                panel.removeAllViews()
                if (speakers == null || speakers.length() == 0) {
                    addSpeakerStatus(panel, "No speaker data yet — diarization is pending for this transcript.")
                    return@launch
                }

                addSpeakerHeader(panel, "Speaker balance")
                for (i in 0 until speakers.length()) {
                    val s = speakers.getJSONObject(i)
                    val row = layoutInflater.inflate(R.layout.row_speaker_stat, panel, false)
                    // Speakers are labelled by their position in the array, starting at 1, not by
                    // any name in the payload.
                    row.findViewById<TextView>(R.id.spkLabel).text = "Speaker ${i + 1}"
                    row.findViewById<TextView>(R.id.spkPct).text =
                        String.format(Locale.US, "%.0f%%", s.optDouble("talk_pct", 0.0))
                    row.findViewById<TextView>(R.id.spkTurns).text = "${s.optInt("turns", 0)} turns"
                    panel.addView(row)
                }
                speakersLoaded = true
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Throwable) {
                CrashLogger.logInfo("CallTranscriptV2", "speakers failed: ${e.message}")
                panel.removeAllViews()
                addSpeakerStatus(panel, "Couldn't load speaker insights. Please try again.")
            }
        }
    }

    /**
     * Returns the id of the first recent transcript, else the callId of the first recent call,
     * else -1. A null body or any exception also gives -1. Callers pass the result as the
     * transcript id.
     */
    private suspend fun resolveLatestTranscriptId(): Long {
        return try {
            val bearer = SessionManager.bearerHeader(this)
            val home = withContext(Dispatchers.IO) { ApiClient.api.home(bearer) }
            if (home.body() == null) return -1L
            val body = home.body()!!
            body.recentTranscripts.firstOrNull()?.id
                ?: body.recentCalls.firstOrNull()?.callId
                ?: -1L
        } catch (_: Throwable) {
            -1L
        }
    }

    private fun addSpeakerHeader(panel: LinearLayout, title: String) {
        TextView(this).apply {
            text = title
            textSize = 18f
            setTextColor(0xFFF8FAFC.toInt())
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            // The bottom padding is 12 dp converted to pixels; addSpeakerStatus below uses raw
            // pixel padding instead.
            setPadding(0, 0, 0, (12 * resources.displayMetrics.density).toInt())
        }.also { panel.addView(it) }
    }

    private fun addSpeakerStatus(panel: LinearLayout, message: String) {
        TextView(this).apply {
            text = message
            textSize = 15f
            gravity = android.view.Gravity.CENTER
            setTextColor(0xFF94A3B8.toInt())
            setPadding(24, 48, 24, 48)
        }.also { panel.addView(it) }
    }

    /**
     * Inflates with the container as parent so layout params apply, but attaches by hand. The cast
     * requires the layout's root to be a TextView.
     */
    private fun addSentence(container: LinearLayout, text: String, index: Int) {
        val tv = LayoutInflater.from(this)
            .inflate(R.layout.item_v2_sentence, container, false) as TextView
        tv.text = text
        container.addView(tv)
        // The third fadeUp argument grows by 50 per index and stops at 800, so index 3 gives 150
        // and index 16 or later gives 800.
        V2Anim.fadeUp(tv, 320, minOf(index * 50L, 800L))
    }
}
