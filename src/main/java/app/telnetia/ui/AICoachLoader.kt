package app.telnetia.ui

import android.app.Activity
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.telnetia.api.ApiClient
import app.telnetia.auth.SessionManager
import app.telnetia.ui.components.ScoreRingView
import app.telnetia.util.SilentCatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * AICoachLoader
 *
 * Loads AI Coach data (Score, Pacing, Active Listening, Open Questions,
 * Talk Ratio) for a call and writes it into the activity's views, which are
 * looked up by id name. If anything here fails, only "—" / an error label
 * is written instead of real numbers.
 */
object AICoachLoader {

    fun load(activity: Activity, callId: Long) {
        // Without a LifecycleOwner nothing is written, not even placeholders. The coroutine is
        // tied to the activity's lifecycle.
        val lifecycleOwner = activity as? LifecycleOwner ?: return
        lifecycleOwner.lifecycleScope.launch {
            try {
                // A non-positive callId means "use the newest call" from the home endpoint.
                val id = if (callId > 0) callId else resolveLatestId(activity)
                if (id <= 0) {
                    setMetrics(activity, "—", "Record a call first", "Record a call first",
                        "Record a call first", "Record a call first")
                    return@launch
                }
                val auth = SessionManager.bearerHeader(activity)
                val resp = withContext(Dispatchers.IO) {
                    ApiClient.api.getTranscriptDetail(auth, id)
                }
                val body = if (resp.isSuccessful) resp.body() else null
                val text = body?.transcriptText.orEmpty()
                if (text.isBlank()) {
                    setMetrics(activity, "—", "Processing…", "—", "—", "—")
                    return@launch
                }

                // Body is non-null here, because a null body gives empty text, which returned
                // above.
                val durationSec = body!!.durationSeconds
                val wordCount = text.split(Regex("\\s+")).filter { it.isNotBlank() }.size
                // Clamping to 0.1 minutes keeps a zero or negative duration from dividing by zero;
                // a 0-second call with 30 words then reads as 300 wpm. Normally 450 words over 300
                // s gives 5 minutes and 90 wpm.
                val minutes = (durationSec / 60.0).coerceAtLeast(0.1)
                // Truncates toward zero, so 159.9 counts as 159 and stays "ideal".
                val wpm = (wordCount / minutes).toInt()
                val pacing = when {
                    wpm < 110 -> "$wpm wpm · slow"
                    wpm <= 160 -> "$wpm wpm · ideal"
                    else -> "$wpm wpm · fast"
                }
                // Counts only "?"; the Devanagari danda (U+0964) ends a statement, not a question,
                // so it is not counted here.
                val qCount = Regex("\\?").findAll(text).count()
                val openQs = Regex("(?i)\\b(what|how|why|when|where|who|tell me|describe|kya|kyun|kab|kaise)\\b")
                    .findAll(text).count()
                // The lookbehind splits after a terminator and keeps it with its sentence. The
                // minimum of 1 avoids dividing by zero when nothing is left. For example, 40 words
                // in 4 sentences gives an average of 10.
                val avgLen = wordCount.toDouble() / text.split(Regex("(?<=[.?!\\u0964])\\s+"))
                    .filter { it.isNotBlank() }.size.coerceAtLeast(1)
                val listen = when {
                    qCount >= 5 && avgLen < 18 -> "Strong · $qCount questions"
                    qCount >= 2 -> "Moderate · $qCount questions"
                    else -> "Low · ask more"
                }
                val open = "$openQs open · $qCount total"
                val ratio = when {
                    avgLen > 25 -> "You dominated · shorten replies"
                    avgLen < 8 -> "Customer dominated · drive more"
                    else -> "Balanced"
                }
                val score = computeScore(wpm, qCount, openQs, avgLen)

                setMetrics(activity, score.toString(), pacing, listen, open, ratio)
            } catch (e: Throwable) {
                Log.e("AICoachLoader", "load failed", e)
                setMetrics(activity, "—", "Connection error", "—", "—", "—")
            }
        }
    }

    /**
     * Example: 130 wpm adds 15, 3 questions add 9, 5 open questions add 20 capped at 15, and an
     * average of 12 adds 5, giving 94. With non-negative counts the highest reachable total is
     * exactly 100.
     */
    fun computeScore(wpm: Int, qs: Int, openQs: Int, avgLen: Double): Int {
        var score = 50
        // The 110..160 band matches the "ideal" pacing label. 90..180 earns partial credit.
        if (wpm in 110..160) score += 15 else if (wpm in 90..180) score += 8
        score += (qs * 3).coerceAtMost(15)
        score += (openQs * 4).coerceAtMost(15)
        if (avgLen in 10.0..20.0) score += 5
        return score.coerceIn(0, 100)
    }

    /**
     * Newest transcript id from home's recent transcripts, falling back to
     * the newest recent call id; -1 when there is none. A failed request throws to load's handler.
     */
    suspend fun resolveLatestId(activity: Activity): Long {
        val auth = SessionManager.bearerHeader(activity)
        val resp = withContext(Dispatchers.IO) {
            ApiClient.api.home(auth)
        }
        if (!resp.isSuccessful) throw IllegalStateException("home request failed")
        val home = resp.body()
        // A transcript id takes precedence over a call id. -1 means neither list has an entry.
        return home?.recentTranscripts?.firstOrNull()?.id
            ?: home?.recentCalls?.firstOrNull()?.callId
            ?: -1L
    }

    suspend fun setMetrics(
        activity: Activity,
        score: String,
        pacing: String,
        activeListening: String,
        openQuestions: String,
        talkRatio: String
    ) {
        // Views must be touched on the main thread, whichever dispatcher called this.
        withContext(Dispatchers.Main) {
            // Score: look up under several id names.
            tryWriteId(activity, listOf("scoreText", "callScore", "scoreValue", "tvScore", "score"), score)

            // Update the score ring when a ScoreRingView with id "scoreRing" exists.
            try {
                // getIdentifier returns 0 when no id has this name in the app package.
                val id = activity.resources.getIdentifier("scoreRing", "id", activity.packageName)
                if (id != 0) {
                    (activity.findViewById<View?>(id) as? ScoreRingView)?.setScore(score.toIntOrNull() ?: 0)
                }
            } catch (e: Throwable) {
                SilentCatch.record(e)
            }

            // Metric cards: write to a body text view by id; if none is found,
            // overwrite a text view inside the card container.
            writeCardBody(activity, listOf("cardPacing", "pacingCard"),
                listOf("pacingBody", "pacingValue", "pacingText"), pacing)
            writeCardBody(activity, listOf("cardListen", "cardActiveListening", "activeListeningCard"),
                listOf("activeListeningBody", "activeListeningValue", "activeListeningText"), activeListening)
            writeCardBody(activity, listOf("cardOpenQ", "cardOpenQuestions", "openQuestionsCard"),
                listOf("openQuestionsBody", "openQuestionsValue", "openQuestionsText"), openQuestions)
            writeCardBody(activity, listOf("cardTalkRatio", "talkRatioCard"),
                listOf("talkRatioBody", "talkRatioValue", "talkRatioText"), talkRatio)

            // Summary text for the v2_card1..v2_card3 cards.
            writeCardBody(activity, listOf("v2_card1"), emptyList(), "Score $score/100\n$pacing")
            // An empty bodyNames list always uses the card-container fallback.
            writeCardBody(activity, listOf("v2_card2"), emptyList(), "$activeListening\n$openQuestions\n$talkRatio")
            writeCardBody(activity, listOf("v2_card3"), emptyList(), "Generate a coaching report from this analysis.")
        }
    }

    /** Writes [value] into the first text view that has one of [names] as an id. */
    fun tryWriteId(activity: Activity, names: List<String>, value: String) {
        for (name in names) {
            val id = activity.resources.getIdentifier(name, "id", activity.packageName)
            if (id == 0) continue
            (activity.findViewById<TextView?>(id))?.let {
                it.text = value
                // The order of names sets priority, and only the first existing TextView is
                // written.
                return
            }
        }
    }

    /** Writes [value] into the first text view whose id is one of [bodyNames] (child
     * body text of a card), falling back to a text view inside the first
     * matching [cardNames] container that has any text views. */
    fun writeCardBody(activity: Activity, cardNames: List<String>, bodyNames: List<String>, value: String) {
        for (name in bodyNames) {
            val id = activity.resources.getIdentifier(name, "id", activity.packageName)
            if (id == 0) continue
            (activity.findViewById<TextView?>(id))?.let { it.text = value; return }
        }
        // Reached only when no body id resolved to a TextView.
        for (name in cardNames) {
            val id = activity.resources.getIdentifier(name, "id", activity.packageName)
            if (id == 0) continue
            val root = activity.findViewById<ViewGroup?>(id) ?: continue
            val texts = mutableListOf<TextView>()
            collect(root, texts)
            // Prefer the last text that is not blank, not an em dash and at least 4 chars long; otherwise the last text view.
            (texts.lastOrNull { it.text?.toString().let { t -> t != "—" && !t.isNullOrBlank() && t.length >= 4 } } ?: texts.lastOrNull())?.let {
                // The first card with any TextView receives the value. A card with none falls
                // through to the next name.
                it.text = value; return
            }
        }
    }

    /**
     * Depth-first pre-order, so the list follows layout order and "last" means the last TextView
     * in the tree.
     */
    private fun collect(v: View, out: MutableList<TextView>) {
        if (v is TextView) out.add(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i), out)
    }
}
