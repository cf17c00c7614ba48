/*
 * Fetches one call transcript in the background, scores it with keyword rules and writes the
 * result into whichever gauge and card views the current layout provides. load picks the call ID
 * and fetches the transcript off the main thread. It then hands either the analysis or a fixed set
 * of fallback messages to render, which switches to the main thread. analyze is pure text
 * processing, and the object keeps no state between calls.
 */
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
import app.telnetia.ui.components.ProbabilityGaugeView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object DealSummariesLoader {

    fun load(activity: Activity, callId: Long) {
        // If the activity is not a LifecycleOwner, nothing is fetched or rendered and no message
        // is shown.
        val owner = activity as? LifecycleOwner ?: return
        // The coroutine is tied to the activity's lifecycle, so it is cancelled when the activity
        // is destroyed.
        owner.lifecycleScope.launch {
            try {
                // A callId of zero or less means "use the newest item". The lookup returns -1
                // when there is none.
                val effectiveId = if (callId > 0) callId else AICoachLoader.resolveLatestId(activity)
                if (effectiveId <= 0) {
                    render(
                        activity,
                        score = 0,
                        strengths = "No deal transcript yet",
                        risks = "Record or upload a sales call first.",
                        signals = "No risk model available until a transcript exists.",
                        nextSteps = "Next step: capture a call."
                    )
                    return@launch
                }

                val auth = SessionManager.bearerHeader(activity)
                val resp = withContext(Dispatchers.IO) { ApiClient.api.getTranscriptDetail(auth, effectiveId) }
                // A non-successful response gives a null payload and empty text, so it falls into
                // the "still processing" branch below rather than the catch block.
                val payload = if (resp.isSuccessful) resp.body() else null
                val text = payload?.transcriptText.orEmpty()

                if (text.isBlank()) {
                    render(
                        activity,
                        score = 0,
                        strengths = "Transcript still processing",
                        risks = "Deal analysis will refresh once transcript text is ready.",
                        signals = "Processing risk: incomplete transcript.",
                        nextSteps = "Next step: retry after processing completes."
                    )
                    return@launch
                }

                val analysis = analyze(text, payload?.summaryText)
                render(
                    activity,
                    score = analysis.score,
                    strengths = analysis.strengths,
                    risks = analysis.risks,
                    signals = analysis.signals,
                    nextSteps = analysis.nextSteps
                )
            } catch (t: Throwable) {
                Log.e("DealSummariesLoader", "load failed", t)
                render(
                    activity,
                    score = 0,
                    strengths = "Could not load deal insights",
                    risks = "Check connection and try again.",
                    signals = "Risk model unavailable.",
                    nextSteps = "Next step: retry."
                )
            }
        }
    }

    /**
     * Holds the score plus four newline-joined bullet blocks, in the same order as render's
     * parameters.
     */
    private data class Analysis(
        val score: Int,
        val strengths: String,
        val risks: String,
        val signals: String,
        val nextSteps: String
    )

    /**
     * The score comes from substring counts on the lowercased text. A keyword counts once however
     * often it appears, and one phrase can match several entries; for example, "next step" also
     * matches "next" in the commitment list.
     */
    private fun analyze(text: String, summary: String?): Analysis {
        val lower = text.lowercase()
        val buyingSignals = listOf(
            "budget", "approved", "decision", "timeline", "urgent", "interested", "demo",
            "contract", "proposal", "next step", "proceed", "purchase", "value", "roi", "solution", "pain"
        ).count { lower.contains(it) }
        val riskSignals = listOf(
            "competitor", "expensive", "price", "delay", "later", "not sure", "procurement",
            "legal", "security", "concern", "integration", "maybe", "follow up later"
        ).count { lower.contains(it) }
        /**
         * Counts '?' characters anywhere in the original text, not whole questions.
         */
        val questionCount = Regex("[?]").findAll(text).count()
        val commitmentCount = listOf("next", "send", "schedule", "demo", "proposal", "email", "call").count { lower.contains(it) }

        /**
         * Example: a transcript whose only matches are "budget" and "demo", with two '?', gives 48
         * + 2*6 + 2*2 + 1*3 = 67 ("demo" is also a commitment word).
         */
        val raw = 48 + (buyingSignals * 6) + (questionCount.coerceAtMost(6) * 2) + (commitmentCount * 3) - (riskSignals * 5)
        /**
         * A real analysis always yields 8..94, so a score of 0 in render marks one of the fallback
         * states.
         */
        val score = raw.coerceIn(8, 94)

        val strengths = buildList {
            if (lower.contains("budget") || lower.contains("price")) add("• Budget or pricing was discussed explicitly")
            if (lower.contains("timeline") || lower.contains("urgent")) add("• Timeline signal detected")
            if (lower.contains("decision") || lower.contains("stakeholder")) add("• Decision process surfaced")
            if (lower.contains("demo") || lower.contains("proposal")) add("• Concrete buying motion mentioned")
            // Added only when none of the four keyword lines matched, so at most five entries
            // exist; take(4) drops the summary line when all four keyword lines match.
            if (isEmpty()) add("• Conversation captured enough context for follow-up")
            if (!summary.isNullOrBlank()) add("• Summary available for quick review")
        }.take(4).joinToString("\n")

        /**
         * The risk list never exceeds four entries, so take(4) does not trim it.
         */
        val risks = buildList {
            if (lower.contains("competitor")) add("• Competitor reference needs positioning")
            if (lower.contains("expensive") || lower.contains("price")) add("• Pricing objection may need ROI framing")
            if (lower.contains("integration")) add("• Integration concern needs technical follow-up")
            if (lower.contains("procurement") || lower.contains("legal")) add("• Procurement/legal path should be scoped")
            if (isEmpty()) add("• No major blocker detected; confirm authority and timeline")
        }.take(4).joinToString("\n")

        val signals = buildList {
            add("• Win probability: $score%")
            add("• Buying signals: $buyingSignals")
            add("• Risk signals: $riskSignals")
            add("• Questions asked: $questionCount")
        }.joinToString("\n")

        /**
         * Always two to four lines: the recap and follow-up lines always appear, with up to two
         * conditional lines between them.
         */
        val nextSteps = buildList {
            add("• Send recap with agreed points")
            if (riskSignals > 0) add("• Address the highest-risk objection first")
            if (buyingSignals > 1) add("• Convert positive signal into a dated next step")
            add("• Book follow-up before the deal goes cold")
        }.joinToString("\n")

        return Analysis(score, strengths, risks, signals, nextSteps)
    }

    private suspend fun render(
        activity: Activity,
        score: Int,
        strengths: String,
        risks: String,
        signals: String,
        nextSteps: String
    ) {
        withContext(Dispatchers.Main) {
            // Views are looked up by resource name at runtime; an ID of 0 means the layout has no
            // such view, and the gauge update is skipped.
            val gauge = activity.resources.getIdentifier("probGauge", "id", activity.packageName)
            if (gauge != 0) (activity.findViewById<View>(gauge) as? ProbabilityGaugeView)?.setValue(score)

            writeCard(activity, "strengthsCard", strengths)
            writeCard(activity, "risksCard", risks)
            writeCard(activity, "signalsCard", signals)

            // v2-only card IDs.
            writeCard(activity, "v2_card1", if (score > 0) "Stage estimate: ${stage(score)}\n$signals" else strengths)
            // With a real score in 8..94 this shows 6..92. In fallback states, score 0 shows the
            // plain risk text instead of a percentage, and the card above shows strengths instead
            // of a stage.
            writeCard(activity, "v2_card2", if (score > 0) "Risk score: ${(100 - score).coerceAtLeast(0)}%\n$risks" else risks)
            writeCard(activity, "v2_card3", nextSteps)
            writeCard(activity, "v2_card4", "Generate a shareable deal report from this analysis.")
        }
    }

    /**
     * Example: a score of 67 falls in the 65..79 band and reads "Negotiation".
     */
    private fun stage(score: Int): String = when {
        score >= 80 -> "Closing / commitment"
        score >= 65 -> "Negotiation"
        score >= 45 -> "Discovery / validation"
        else -> "Early qualification"
    }

    /**
     * Missing IDs, or IDs that are not ViewGroups, are skipped silently, so each card is optional
     * in any layout.
     */
    private fun writeCard(activity: Activity, idName: String, value: String) {
        val id = activity.resources.getIdentifier(idName, "id", activity.packageName)
        if (id == 0) return
        val root = activity.findViewById<ViewGroup>(id) ?: return
        val texts = mutableListOf<TextView>()
        collect(root, texts)
        // Only the last TextView in depth-first order is overwritten, so any earlier TextViews in
        // the card keep their text; a card with no TextView is left unchanged.
        texts.lastOrNull()?.text = value
    }

    /**
     * Depth-first, parent before children, so the output order matches the view tree's layout
     * order.
     */
    private fun collect(v: View, out: MutableList<TextView>) {
        if (v is TextView) out += v
        if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i), out)
    }
}
