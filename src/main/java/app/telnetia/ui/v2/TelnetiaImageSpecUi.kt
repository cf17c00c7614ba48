package app.telnetia.ui.v2

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import app.telnetia.R
import app.telnetia.ai.AiSummaryContent
import kotlin.jvm.internal.Ref

/**
 * Builds the V2 deal and follow-up screens in code, plus the tab pages that the transcription,
 * coach and premium tab listeners ask for. A screen is a header, a strip of tab chips and a host
 * below it. Chips show their state only as built (see V2FeatureUi.chip), so picking a tab builds
 * a new strip in the old one's place and refills the host; the strip is held in a Ref so every
 * listener renders into the strip that is on screen now.
 *
 * The content is a [Snapshot] of the call the V2 screens are on (V2AudioRepository's active or
 * latest item), taken when the screen is rendered. A call without a transcript yet shows the
 * not-ready text on every tab instead of figures.
 */
object TelnetiaImageSpecUi {

    /** The texts of one call that the tabs show; [ready] is false until it has a transcript. */
    class Snapshot(
        val title: String,
        val meta: String,
        val ready: Boolean,
        val transcript: String,
        val summary: String,
        val keyPoints: String,
        val decisions: String,
        val nextSteps: String,
        val coach: String,
        val deal: String,
    )

    private const val NOT_READY = "This call has no transcript yet. Process it from the inbox; its results appear here when processing completes."

    private val DEAL_TABS = listOf("Overview", "Signals", "Next steps")
    private val FOLLOWUP_TABS = listOf("Email", "WhatsApp", "SMS", "Note")
    private val TRANSCRIPTION_TABS = listOf("Transcript", "Summary")
    private val COACH_TABS = listOf("Coaching", "Next steps")
    private val PREMIUM_TABS = listOf("Credits", "What you get")

    fun renderDeal(a: Activity) {
        val s = snapshot(a)
        val score = if (s.ready) dealScore(s) else 0
        val (col, strip, host) = screen(a, "Deal summaries", s, DealFinishAction(a))
        renderDealShowTab(strip, host, a, s, score, 0)
        if (s.ready) col.addView(V2FeatureUi.primaryButton(a, "Draft follow-up", DealOpenFollowup(a)))
    }

    fun renderFollowup(a: Activity) {
        val s = snapshot(a)
        val (_, strip, host) = screen(a, "Follow-ups", s, FollowupFinishAction(a))
        renderFollowupShowTab(strip, host, s, a, 0)
    }

    fun toast(c: Context, message: String) {
        Toast.makeText(c, message, Toast.LENGTH_SHORT).show()
    }

    fun renderDealShowTab(tabStrip: Ref.ObjectRef<LinearLayout>, tabHost: LinearLayout, c: Activity, s: Snapshot, score: Int, i: Int) {
        showTab(tabStrip, tabHost, c, DEAL_TABS, i, DealTabSelect(tabStrip, tabHost, c, s, score))
        if (!s.ready) { card(tabHost, c, DEAL_TABS[i], NOT_READY); return }
        when (i) {
            0 -> {
                card(tabHost, c, "Win likelihood: $score%", "${scoreLabel(score)}. Estimated from the words of this call.")
                card(tabHost, c, "Deal", s.deal)
                card(tabHost, c, "Summary", s.summary)
            }
            1 -> {
                val signal = AiSummaryContent.classifyBusinessSignal(s.transcript, s.summary)
                val urgency = AiSummaryContent.classifyUrgency(s.transcript, s.summary)
                val mood = AiSummaryContent.classifySentiment(s.transcript)
                card(tabHost, c, "Signals", "Buyer signal: ${label(signal.name)}\nUrgency: ${label(urgency.name)}\nSentiment: ${label(mood.name)}")
                card(tabHost, c, "Key points", s.keyPoints)
            }
            else -> {
                card(tabHost, c, "Next steps", s.nextSteps)
                card(tabHost, c, "Decisions", s.decisions)
            }
        }
    }

    fun renderFollowupShowTab(tabStrip: Ref.ObjectRef<LinearLayout>, tabHost: LinearLayout, s: Snapshot, c: Activity, i: Int) {
        showTab(tabStrip, tabHost, c, FOLLOWUP_TABS, i, FollowupTabSelect(tabStrip, tabHost, s, c))
        if (!s.ready) { card(tabHost, c, FOLLOWUP_TABS[i], NOT_READY); return }
        val channel = FollowUpStudioV2Activity.Channel.values()[i]
        val draft = FollowUpStudioV2Activity.generateDraft(channel, s.title, s.transcript, s.summary)
        card(tabHost, c, "${FOLLOWUP_TABS[i]} draft", draft)
        tabHost.addView(V2FeatureUi.primaryButton(c, "Copy") {
            val cm = c.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("Telnetia follow-up", draft))
            toast(c, "Copied — review before sending")
        })
        tabHost.addView(V2FeatureUi.primaryButton(c, "Share") {
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, draft)
            c.startActivity(Intent.createChooser(send, "Share — review before sending"))
        })
    }

    fun renderTranscriptionShowTab(tabStrip: Ref.ObjectRef<LinearLayout>, tabHost: LinearLayout, c: Activity, s: Snapshot, i: Int) {
        showTab(tabStrip, tabHost, c, TRANSCRIPTION_TABS, i, TranscriptionTabSelect(tabStrip, tabHost, c, s))
        if (!s.ready) { card(tabHost, c, TRANSCRIPTION_TABS[i], NOT_READY); return }
        if (i == 0) card(tabHost, c, "Transcript", s.transcript)
        else {
            card(tabHost, c, "Summary", s.summary)
            card(tabHost, c, "Key points", s.keyPoints)
            tabHost.addView(V2FeatureUi.primaryButton(c, "Open AI summary", TranscriptionOpenAiSummary(c)))
        }
    }

    fun renderCoachShowTab(tabStrip: Ref.ObjectRef<LinearLayout>, tabHost: LinearLayout, c: Activity, s: Snapshot, i: Int) {
        showTab(tabStrip, tabHost, c, COACH_TABS, i, CoachTabSelect(tabStrip, tabHost, c, s))
        if (!s.ready) { card(tabHost, c, COACH_TABS[i], NOT_READY); return }
        if (i == 0) card(tabHost, c, "Coaching", s.coach)
        else {
            card(tabHost, c, "Next steps", s.nextSteps)
            tabHost.addView(V2FeatureUi.primaryButton(c, "Deal summaries", CoachOpenSummaries(c)))
        }
    }

    /** Premium pages need no call: they explain credits and open the paywall, which does the buying. */
    fun renderPremiumShowTab(tabStrip: Ref.ObjectRef<LinearLayout>, tabHost: LinearLayout, c: Activity, i: Int) {
        showTab(tabStrip, tabHost, c, PREMIUM_TABS, i, PremiumTabSelect(tabStrip, tabHost, c))
        if (i == 0) card(tabHost, c, "Credits", "Processing a recording costs credits by its length. Credits are charged only when a transcript is delivered.")
        else card(tabHost, c, "What you get", "Transcripts, AI summaries, coaching, deal signals and follow-up drafts for every processed call.")
        tabHost.addView(V2FeatureUi.primaryButton(c, "See plans") {
            c.startActivity(Intent(c, PaywallV2Activity::class.java).putExtra("source", "image_spec_premium"))
        })
    }

    /**
     * Puts the screen into the layout's `v2_root` (or makes it the content when the layout has
     * none) and returns its column, the strip reference and the tab host.
     */
    private fun screen(a: Activity, title: String, s: Snapshot, onBack: () -> Unit): Triple<LinearLayout, Ref.ObjectRef<LinearLayout>, LinearLayout> {
        val col = V2FeatureUi.column(a)
        col.addView(V2FeatureUi.headerRow(a, title, onBack))
        col.addView(V2FeatureUi.subtitle(a, if (s.meta.isBlank()) s.title else "${s.title}  •  ${s.meta}"))
        val strip = Ref.ObjectRef<LinearLayout>()
        strip.element = LinearLayout(a)
        col.addView(strip.element)
        val host = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        col.addView(host)
        val root = a.findViewById<ViewGroup?>(R.id.v2_root)
        if (root != null) {
            root.removeAllViews()
            root.addView(col)
        } else {
            a.setContentView(V2FeatureUi.screen(a).apply { addView(col) })
        }
        return Triple(col, strip, host)
    }

    /** Replaces the strip with one that marks tab [i], and empties the host for its page. */
    private fun showTab(tabStrip: Ref.ObjectRef<LinearLayout>, tabHost: LinearLayout, c: Activity, labels: List<String>, i: Int, select: (Int, String) -> Unit) {
        val fresh = LinearLayout(c).apply {
            orientation = LinearLayout.HORIZONTAL
            labels.forEachIndexed { k, label -> addView(V2FeatureUi.chip(c, label, k == i) { select(k, label) }) }
        }
        val old = tabStrip.element
        val parent = old.parent as? ViewGroup
        if (parent != null) {
            val at = parent.indexOfChild(old)
            parent.removeViewAt(at)
            parent.addView(fresh, at)
        }
        tabStrip.element = fresh
        tabHost.removeAllViews()
    }

    private fun card(host: LinearLayout, c: Context, title: String, body: String) {
        val card = V2FeatureUi.card(c)
        card.addView(V2FeatureUi.cardTitle(c, title))
        card.addView(V2FeatureUi.cardBody(c, body.ifBlank { "—" }))
        host.addView(card)
    }

    private fun snapshot(c: Context): Snapshot {
        if (V2AudioRepository.audioItems.isEmpty()) runCatching { V2AudioInboxDiskCache.restoreIntoRepository(c) }
        val item = V2AudioRepository.activeOrLatestItem()
            ?: return Snapshot("No call yet", "", false, "", "", "", "", "", "", "")
        return Snapshot(
            title = item.name,
            meta = listOf(item.timeLabel, item.durationLabel).filter { it.isNotBlank() }.joinToString("  •  "),
            ready = item.status == V2AudioStatus.COMPLETED && item.transcriptText.isNotBlank(),
            transcript = item.transcriptText,
            summary = item.summaryText,
            keyPoints = item.keyPointsText,
            decisions = item.decisionsText,
            nextSteps = item.nextStepsText,
            coach = item.coachText,
            deal = item.dealText,
        )
    }

    /**
     * 50 plus or minus what the call's words show: the buyer signal weighs most, then urgency and
     * sentiment. Kept within 5..95 because words alone never make a deal certain either way.
     */
    private fun dealScore(s: Snapshot): Int {
        val signal = when (AiSummaryContent.classifyBusinessSignal(s.transcript, s.summary)) {
            AiSummaryContent.BusinessSignal.READY_TO_BUY -> 30
            AiSummaryContent.BusinessSignal.INTERESTED -> 15
            AiSummaryContent.BusinessSignal.FOLLOW_UP_NEEDED -> 5
            AiSummaryContent.BusinessSignal.NEUTRAL -> 0
            AiSummaryContent.BusinessSignal.CONFUSED -> -5
            AiSummaryContent.BusinessSignal.OBJECTION -> -10
            AiSummaryContent.BusinessSignal.NEGATIVE -> -25
        }
        val urgency = when (AiSummaryContent.classifyUrgency(s.transcript, s.summary)) {
            AiSummaryContent.Urgency.HIGH -> 10
            AiSummaryContent.Urgency.MEDIUM -> 5
            else -> 0
        }
        val mood = when (AiSummaryContent.classifySentiment(s.transcript)) {
            AiSummaryContent.Sentiment.POSITIVE -> 5
            AiSummaryContent.Sentiment.NEGATIVE -> -10
            else -> 0
        }
        return (50 + signal + urgency + mood).coerceIn(5, 95)
    }

    private fun scoreLabel(score: Int): String = when {
        score >= 75 -> "Strong — push to close"
        score >= 55 -> "Promising — keep momentum"
        score >= 35 -> "Mixed — needs targeted follow-up"
        else -> "Early — build trust before pushing"
    }

    /** READY_TO_BUY reads "Ready to buy". */
    private fun label(name: String): String = name.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }
}
