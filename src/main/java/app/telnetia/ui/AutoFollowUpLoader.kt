package app.telnetia.ui

import android.app.Activity
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.telnetia.api.ApiClient
import app.telnetia.auth.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Auto-fills the follow-up screen with an email draft built from the call transcript.
 * If the activity isn't a LifecycleOwner, lifecycleScope is unavailable, so this
 * returns without doing anything.
 */
object AutoFollowUpLoader {

    fun load(activity: Activity, callId: Long, contactName: String?) {
        if (activity !is LifecycleOwner) return
        activity.lifecycleScope.launch {
            try {
                // A callId of zero or less means none was passed, so the most recent one from the
                // server is used.
                val effId = if (callId > 0) callId else AICoachLoader.resolveLatestId(activity)
                if (effId <= 0) {
                    setDraft(activity, "—", "Record a call first to auto-generate a follow-up.")
                    return@launch
                }
                val auth = SessionManager.bearerHeader(activity)
                val response = withContext(Dispatchers.IO) {
                    ApiClient.api.getTranscriptDetail(auth, effId)
                }
                val detail = if (response.isSuccessful) response.body() else null
                if (detail == null || detail.transcriptText.isBlank()) {
                    setDraft(activity, "—", "Transcript still processing — try again shortly.")
                    return@launch
                }

                // Build the email body from the transcript text: first sentence (gist),
                // second sentence when there are enough, second-to-last or last sentence (next step).
                val name = contactName?.takeIf { it.isNotBlank() && it != "AI Summary" && it != "Recording" } ?: "there"
                // The lookbehind splits after . ? ! or । and keeps the mark on each sentence;
                // pieces of 8 characters or fewer are dropped.
                val sentences = detail.transcriptText.split(Regex("(?<=[.?!।])\\s+")).filter { it.length > 8 }
                val gist = sentences.firstOrNull()?.take(140) ?: "our conversation"
                // Picks the second-to-last sentence: with 4 sentences that is index 2. With one
                // sentence, index -1 yields null, so the last sentence (the gist itself) is used;
                // with none, the fixed phrase.
                val signal = sentences.getOrNull(sentences.size - 2)?.take(140) ?: sentences.lastOrNull()?.take(140) ?: "the next steps we discussed"

                val subject = "Following up on our conversation"
                val body = buildString {
                    append("Hi $name,\n\n")
                    append("Thanks for taking the time to speak today. Quick recap of what we covered:\n\n")
                    append("• $gist\n")
                    if (sentences.size >= 3) append("• ${sentences[1].take(140)}\n")
                    append("\nNext steps: $signal\n\n")
                    append("Let me know if you'd like to discuss further.\n\nBest,\n")
                }
                setDraft(activity, subject, body)
            } catch (e: Throwable) {
                Log.e("AutoFollowUpLoader", "load failed", e)
                setDraft(activity, "—", "Couldn't generate draft — check connection.")
            }
        }
    }

    /**
     * Tries a few well-known field IDs first. If no body field exists, falls back to the
     * best-scoring TextView in the content view.
     */
    private suspend fun setDraft(activity: Activity, subject: String, body: String) {
        withContext(Dispatchers.Main) {
            for (name in listOf("subject", "subjectText", "tvSubject", "emailSubject", "subjectLine")) {
                val id = activity.resources.getIdentifier(name, "id", activity.packageName)
                // getIdentifier returns 0 when no id has that name; the first name found wins.
                if (id != 0 && activity.findViewById<View>(id) != null) { writeText(activity, id, subject); break }
            }
            var bodySet = false
            for (name in listOf("draftBody", "body", "bodyText", "tvBody", "emailBody", "draft", "draftText", "followUpBody", "content", "tvContent", "messageBody")) {
                val id = activity.resources.getIdentifier(name, "id", activity.packageName)
                if (id != 0 && activity.findViewById<View>(id) != null) { writeText(activity, id, body); bodySet = true; break }
            }
            // Card v2_card1 receives the body text
            writeCardBody(activity, "v2_card1", body)
            // Card 2: sharing hint
            writeCardBody(activity, "v2_card2", "Send via Email, WhatsApp, SMS, or copy as a note.")
            // Card 3: summary hint
            writeCardBody(activity, "v2_card3", "Use this draft as the basis for a shareable follow-up summary.")
            // The cards are written in every case; only the tree walk depends on a named body
            // field.
            if (!bodySet) {
                // Fallback: walk the root tree, skip short single-line labels, drop the body into
                // the TextView with the highest height + width / 4 score
                val root = activity.findViewById<View>(android.R.id.content) ?: return@withContext
                val candidates = mutableListOf<TextView>()
                collect(root, candidates)
                // Keeps views taller than 100 px or holding under 30 characters, then prefers
                // height plus a quarter of width: 400x800 scores 600.
                candidates.filter { it.height > 100 || (it.text?.length ?: 0) < 30 }
                    .maxByOrNull { it.height + it.width / 4 }
                    ?.setText(body)
            }
        }
    }

    private fun writeText(activity: Activity, rid: Int, value: String) {
        // Null when the id exists in resources but not in this layout.
        val v = activity.findViewById<View>(rid) ?: return
        when (v) {
            is EditText -> v.setText(value)
            is TextView -> v.setText(value)
        }
    }

    private fun writeCardBody(activity: Activity, idName: String, value: String) {
        val id = activity.resources.getIdentifier(idName, "id", activity.packageName)
        if (id == 0) return
        val card = activity.findViewById<ViewGroup>(id) ?: return
        val tvs = mutableListOf<TextView>()
        collect(card, tvs)
        // The last TextView in the card receives the text
        tvs.lastOrNull()?.setText(value)
    }

    private fun collect(v: View, out: MutableList<TextView>) {
        if (v is TextView) out.add(v)
        // Depth-first in child order, so the last entry is the last TextView in layout order.
        if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i), out)
    }
}
