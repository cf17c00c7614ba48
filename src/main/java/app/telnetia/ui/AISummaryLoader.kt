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
import app.telnetia.util.SilentCatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * AISummaryLoader loads transcript content and writes it into the per-card body
 * slots of the activity, looked up by resource id name. View writes are wrapped in
 * SilentCatch so a missing view never crashes anything, and we only touch views
 * that actually exist.
 *
 * Typical usage:
 *
 *   AISummaryLoader.load(activity, callIdFromIntentOrZero)
 *
 * Pass 0 to fetch the most recent transcript.
 */
object AISummaryLoader {

    fun load(activity: Activity, callId: Long) {
        // Without a lifecycle there is no scope to launch in, so nothing is written at all.
        if (activity !is LifecycleOwner) return
        activity.lifecycleScope.launch {
            try {
                // Any callId of zero or less, not just 0, triggers the lookup of the latest
                // transcript.
                val resolved = if (callId > 0) callId else AICoachLoader.resolveLatestId(activity)
                if (resolved <= 0) {
                    setBodies(activity, "No transcript yet — process a recording from Inbox.", "—", "—")
                    return@launch
                }
                val bearer = SessionManager.bearerHeader(activity)
                val resp = withContext(Dispatchers.IO) { ApiClient.api.getTranscriptDetail(bearer, resolved) }
                val d = if (resp.isSuccessful) resp.body() else null
                // An unsuccessful response and a blank transcript both show the processing
                // message.
                if (d == null || d.transcriptText.isBlank()) {
                    setBodies(activity, "Transcript still processing — pull to refresh in a moment.", "—", "—")
                    return@launch
                }
                // Naive heuristics so the three slots aren't all the same paragraph
                val sentences = d.transcriptText.split(Regex("(?<=[.?!।])\\s+")).filter { it.length > 8 }
                // A server summary takes priority. Otherwise up to three sentences are numbered
                // and each is cut to 160 characters.
                val keyPoints = if (!d.summaryText.isNullOrBlank()) d.summaryText
                                 else if (sentences.isNotEmpty()) sentences.take(3).mapIndexed { i, s -> "${i + 1}. ${s.take(160)}" }.joinToString("\n")
                                 else "Transcript loaded (${d.transcriptText.length} chars)"
                // The last two sentences are used only when more than three usable sentences
                // exist. Otherwise the fixed prompt is shown.
                val nextSteps = if (sentences.size > 3) sentences.takeLast(2).joinToString("\n")
                                 else "Review transcript and follow up."
                val tone = "Conversation analyzed · ${d.transcriptText.length} chars · ${d.durationSeconds}s"
                setBodies(activity, keyPoints, nextSteps, tone)
            } catch (t: Throwable) {
                Log.e("AISummaryLoader", "load failed", t)
                setBodies(activity, "Couldn't load summary — check connection.", "—", "—")
            }
        }
    }

    /**
     * Writes each of the three "body" slots into the cards with ids
     * cardKeyPoints / cardNextSteps / cardSentiment and v2_card1..3, and into any
     * TextView with one of the other known body ids.
     */
    private suspend fun setBodies(activity: Activity, keyPoints: String, nextSteps: String, tone: String) {
        withContext(Dispatchers.Main) {
            // Try the explicit card-binding first
            writeToCard(activity, "cardKeyPoints", keyPoints)
            writeToCard(activity, "cardNextSteps", nextSteps)
            writeToCard(activity, "cardSentiment", tone)
            writeToCard(activity, "v2_card1", keyPoints)
            writeToCard(activity, "v2_card2", nextSteps)
            writeToCard(activity, "v2_card3", tone)

            // Fallback by known TextView ids
            tryWriteById(activity, "keyPointsBody", keyPoints)
            tryWriteById(activity, "nextStepsBody", nextSteps)
            tryWriteById(activity, "toneBody", tone)
            tryWriteById(activity, "bodyKeyPoints", keyPoints)
            tryWriteById(activity, "bodyNextSteps", nextSteps)
            tryWriteById(activity, "bodyTone", tone)
            tryWriteById(activity, "txtKeyPoints", keyPoints)
            tryWriteById(activity, "txtNextSteps", nextSteps)
            tryWriteById(activity, "txtTone", tone)
        }
    }

    private fun writeToCard(activity: Activity, cardIdName: String, value: String) {
        try {
            // getIdentifier returns 0 when this package defines no such id, so each slot is
            // skipped on its own.
            val resId = activity.resources.getIdentifier(cardIdName, "id", activity.packageName)
            if (resId == 0) return
            val card = activity.findViewById<ViewGroup>(resId) ?: return
            // Walk the card's children, find the TextView with the longest existing
            // text, penalising large (title-sized) text — that's the body slot.
            val tvs = mutableListOf<TextView>()
            collectTextViews(card, tvs)
            if (tvs.isEmpty()) return
            // Score is the current text length minus 100 for text larger than 30px. A 20-character
            // title at 48px scores -80 and loses to a 5-character body line at 14px, which scores
            // 5.
            val body = tvs.maxByOrNull { (it.text?.length ?: 0) + if (it.textSize > 30f) -100 else 0 }
            (body ?: tvs.last()).text = value
        } catch (t: Throwable) { SilentCatch.record(t) }
    }

    private fun collectTextViews(v: View, out: MutableList<TextView>) {
        // The root itself counts if it is a TextView. Children are collected depth-first.
        if (v is TextView) out.add(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) collectTextViews(v.getChildAt(i), out)
    }

    private fun tryWriteById(activity: Activity, idName: String, value: String) {
        try {
            val resId = activity.resources.getIdentifier(idName, "id", activity.packageName)
            if (resId == 0) return
            activity.findViewById<TextView>(resId)?.text = value
        } catch (t: Throwable) { SilentCatch.record(t) }
    }
}
