/*
 * Reads a call name and transcript from the launching intent, derives six keyword-based signals
 * from the transcript and shows an overall deal score with a label and one card per signal.
 * analyze lowercases the text and appends the signals in a fixed order. computeDealScore then
 * finds them again by title, so every title it looks up must match one that analyze produces, or
 * first() throws NoSuchElementException. Each card is built in code, and accentForStrength colours
 * the verdict and bar dots from the signal's strength.
 */
package app.telnetia.ui.v2

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import app.telnetia.R
import app.telnetia.push.TelnetiaPushRegistrar
import app.telnetia.ux.TelnetiaUxRuntimeFix

/**
 * Deal Signal Radar
 *
 * Local/fallback analysis. Takes the latest call transcript from the intent (or empty),
 * derives a list of signals (buyer intent, objections, competitor, urgency, next action,
 * deal stage) and a deal score.
 */
class DealSignalRadarV2Activity : AppCompatActivity() {
    companion object {
        const val EXTRA_CALL_NAME = "extra_call_name"
        const val EXTRA_TRANSCRIPT = "extra_transcript"
    }

    /**
     * Strength is kept within 0..3 by analyze. It feeds the score weighting and sets how many of
     * the three dots on a card are filled.
     */
    private data class Signal(
        val title: String,
        val verdict: String,
        val detail: String,
        val strength: Int, // 0..3 bars
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        /**
         * Each setup call is wrapped so that a throw from it does not stop the screen from
         * opening.
         */
        try { TelnetiaUxRuntimeFix.applySafeSystemBars(this) } catch (_: Throwable) {}
        try { TelnetiaPushRegistrar.registerNow(this) } catch (_: Throwable) {}
        V2Theme.apply(this)
        setContentView(R.layout.v2_activity_deal_signal_radar)
        findViewById<android.widget.ScrollView>(R.id.v2_root)?.let { V725LayoutGuard.protectScroll(it) }

        val callName = intent.getStringExtra(EXTRA_CALL_NAME) ?: "Recent call"
        /**
         * A missing transcript becomes an empty string, which analyze reports as "Unclear" intent
         * and "Unknown — transcript empty" stage.
         */
        val transcript = intent.getStringExtra(EXTRA_TRANSCRIPT).orEmpty()

        findViewById<android.view.View>(R.id.v2_radar_back)?.setOnClickListener { finish() }
        findViewById<TextView>(R.id.v2_radar_call_name)?.text = callName

        val signals = analyze(transcript)
        val score = computeDealScore(signals)

        findViewById<TextView>(R.id.v2_radar_score)?.text = "$score%"
        findViewById<TextView>(R.id.v2_radar_score_label)?.text = scoreLabel(score)

        val container = findViewById<LinearLayout>(R.id.v2_radar_signal_list)
        /**
         * Clears any children already in the list before the cards are added.
         */
        container?.removeAllViews()
        signals.forEach { container?.addView(renderSignalCard(it)) }
    }

    /**
     * All matching uses substring containment on the lowercased text, so a cue also counts inside
     * a longer word, for example "send" inside "sender".
     */
    private fun analyze(transcript: String): List<Signal> {
        val t = transcript.lowercase()
        val signals = mutableListOf<Signal>()

        // Buyer intent
        val buyWords = listOf("buy", "purchase", "ready", "interested", "go ahead", "let's do", "send", "invoice", "quote")
        // Each cue counts once however often it appears. For "ready to buy, send a quote" the hits
        // are buy, ready, send and quote, so 4 gives "Strong" and a strength of 3.
        val buyHits = buyWords.count { t.contains(it) }
        signals += Signal(
            "Buyer intent",
            verdict = when { buyHits >= 3 -> "Strong"; buyHits == 2 -> "Medium"; buyHits == 1 -> "Weak"; else -> "Unclear" },
            detail = if (buyHits > 0) "Detected $buyHits buying-language cue${if (buyHits == 1) "" else "s"}" else "No clear buying language yet — confirm interest",
            strength = minOf(buyHits, 3)
        )

        // Objections
        val objectionMarkers = mapOf(
            "expensive" to "Price objection",
            "too much" to "Price objection",
            "compare" to "Comparison underway",
            "competitor" to "Competitor reference",
            "later" to "Timing objection",
            "think about" to "Hesitation",
            "not sure" to "Hesitation",
            "warranty" to "Warranty concern",
        )
        // distinct() merges markers that share a label, so "expensive" and "too much" together
        // give one "Price objection" and a strength of 1.
        val hits = objectionMarkers.filter { (k, _) -> t.contains(k) }.values.distinct()
        val objectionVerdict = if (hits.isEmpty()) "None detected" else "${hits.size} flagged"
        val objectionDetail = if (hits.isEmpty()) "Customer didn't surface blockers" else hits.joinToString(" · ")
        signals += Signal("Objections", objectionVerdict, objectionDetail, minOf(hits.size, 3))

        // Competitor
        val competitorMarker = listOf("competitor", "alternative", "other vendor", "shop around", "they offered", "their price")
            .firstOrNull { t.contains(it) }
        // Only the first marker in list order is named. Strength is a fixed 2 when any marker
        // matches. "competitor" also counts as an objection, so it lowers the score twice.
        signals += Signal(
            "Competitor signal",
            verdict = if (competitorMarker != null) "Present" else "None",
            detail = if (competitorMarker != null) "Triggered by \"$competitorMarker\" — prep positioning" else "No competitive reference in transcript",
            strength = if (competitorMarker != null) 2 else 0
        )

        // Urgency
        val urgencyWords = listOf("urgent", "asap", "today", "this week", "deadline", "immediately", "right away")
        // Strength is hits + 1, capped at 3: one hit gives 2 and two or more give 3.
        val urgencyHits = urgencyWords.count { t.contains(it) }
        signals += Signal(
            "Urgency",
            verdict = when { urgencyHits >= 2 -> "High"; urgencyHits == 1 -> "Some"; else -> "Low / none" },
            detail = if (urgencyHits > 0) "Time-pressure language detected — close quickly" else "No urgency cue — risk of stall",
            strength = if (urgencyHits > 0) minOf(urgencyHits + 1, 3) else 0
        )

        // Next best action
        val nextAction = when {
            // The first true branch wins, so a transcript that mentions both "quote" and "demo"
            // gets the demo action. The blank case is reached only when no keyword matched.
            t.contains("demo") || t.contains("trial") -> "Schedule demo / trial"
            t.contains("proposal") || t.contains("quote") -> "Send written proposal"
            t.contains("price") || t.contains("cost") -> "Share pricing breakdown"
            t.contains("decision") || t.contains("stakeholder") -> "Map decision makers"
            t.contains("competitor") -> "Send comparison sheet"
            t.isBlank() -> "Confirm whether customer is engaged"
            else -> "Send recap + ask for explicit next step"
        }
        // The strength here is always 2, but computeDealScore never reads it.
        signals += Signal("Next best action", nextAction, "Drives the conversation forward without pressure", 2)

        // Deal stage
        val stage = when {
            // Closing cues are checked first, so "contract" outranks any proposal, demo or price
            // words in the same transcript.
            t.contains("invoice") || t.contains("contract") || t.contains("sign") -> "Closing"
            t.contains("proposal") || t.contains("quote") -> "Proposal"
            t.contains("demo") || t.contains("trial") -> "Evaluation"
            t.contains("price") || t.contains("budget") -> "Negotiation"
            t.contains("interested") || t.contains("requirement") -> "Discovery"
            t.isBlank() -> "Unknown — transcript empty"
            else -> "Early conversation"
        }
        // Wrapping the when in List(1) and first() just evaluates it once. Stages outside the four
        // named groups map to 0.
        val stageStrength = List(1) { when(stage) {
            "Closing" -> 3; "Proposal", "Negotiation" -> 2; "Evaluation", "Discovery" -> 1; else -> 0
        } }.first()
        signals += Signal("Deal stage", stage, "Best guess from cues in the transcript", stageStrength)

        return signals
    }

    /**
     * The score starts at 40, adds intent×12 + urgency×8 + stage×10, subtracts objections×6 +
     * competitor×5, and is clamped to 5..95. An empty transcript has every strength at 0 and
     * scores 40 ("Mixed"). The maximum raw value of 40+36+24+30 = 130 clamps to 95.
     */
    private fun computeDealScore(signals: List<Signal>): Int {
        val intent = signals.first { it.title == "Buyer intent" }.strength
        val objections = signals.first { it.title == "Objections" }.strength
        val urgency = signals.first { it.title == "Urgency" }.strength
        val stage = signals.first { it.title == "Deal stage" }.strength
        val competitor = signals.first { it.title == "Competitor signal" }.strength

        val base = 40
        val plus = intent * 12 + urgency * 8 + stage * 10
        val minus = objections * 6 + competitor * 5
        return (base + plus - minus).coerceIn(5, 95)
    }

    /**
     * Thresholds are checked from highest to lowest, so 55 gives "Promising" and 54 gives "Mixed".
     */
    private fun scoreLabel(score: Int): String = when {
        score >= 75 -> "Strong — push to close"
        score >= 55 -> "Promising — keep momentum"
        score >= 35 -> "Mixed — needs targeted follow-up"
        else        -> "Early — build trust before pushing"
    }

    private fun renderSignalCard(s: Signal): android.view.View {
        val ctx: Context = this
        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = ContextCompat.getDrawable(ctx, R.drawable.v2_card_bg)
            // Converts 16 dp to pixels with the display density, for example 32 px at a density of
            // 2.0.
            val pad = (16 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = (12 * resources.displayMetrics.density).toInt() }
        }
        val header = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
        }
        val title = TextView(ctx).apply {
            text = s.title
            setTextColor(ContextCompat.getColor(ctx, R.color.v2_text_primary))
            textSize = 16f
            // A width of 0 with weight 1 lets the title fill the remaining row width and pushes
            // the verdict to the right edge.
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        }
        val verdict = TextView(ctx).apply {
            text = s.verdict
            setTextColor(ContextCompat.getColor(ctx, accentForStrength(s.strength)))
            textSize = 14f
        }
        header.addView(title); header.addView(verdict)
        card.addView(header)
        val detailTv = TextView(ctx).apply {
            text = s.detail
            setTextColor(ContextCompat.getColor(ctx, R.color.v2_text_secondary))
            textSize = 13.5f
            val padTop = (6 * resources.displayMetrics.density).toInt()
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = padTop }
        }
        card.addView(detailTv)
        val bars = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            val topPad = (10 * resources.displayMetrics.density).toInt()
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = topPad }
        }
        // The first s.strength of the three dots take the accent colour and the rest use the
        // secondary text colour. A strength of 2 gives two cyan dots and one muted dot.
        repeat(3) { idx ->
            val filled = idx < s.strength
            val bar = TextView(ctx).apply {
                text = "●"
                textSize = 12f
                setTextColor(ContextCompat.getColor(ctx, if (filled) accentForStrength(s.strength) else R.color.v2_text_secondary))
                val right = (4 * resources.displayMetrics.density).toInt()
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { rightMargin = right }
            }
            bars.addView(bar)
        }
        card.addView(bars)
        return card
    }

    /**
     * Returns a colour resource id, not a colour value. Callers resolve it with
     * ContextCompat.getColor.
     */
    private fun accentForStrength(s: Int): Int = when (s) {
        3 -> R.color.v2_warning_yellow
        2 -> R.color.v2_cyan
        1 -> R.color.v2_text_primary
        else -> R.color.v2_text_secondary
    }
}
