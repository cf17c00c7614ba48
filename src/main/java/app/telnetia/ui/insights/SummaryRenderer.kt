package app.telnetia.ui.insights

import android.widget.LinearLayout
import app.telnetia.ui.v2.V2FeatureUi

/**
 * Renders the on-device insight figures of one call ([InsightHeuristics]) under its summary, and
 * keeps the last one rendered as the current summary, which [SummaryExporter] shares, copies and
 * exports. Until a summary has been rendered the current summary is null.
 */
object SummaryRenderer {

    @Volatile private var current: Pair<String, DetailedAiSummary?> = "" to null

    fun currentSummary(): Pair<String, DetailedAiSummary?> = current

    fun render(parent: LinearLayout, title: String, transcript: String, summary: String?, durationSeconds: Int, language: String): DetailedAiSummary {
        val s = InsightHeuristics.analyze(transcript, summary, durationSeconds, language)
        current = title to s
        val context = parent.context
        parent.addView(V2FeatureUi.sectionLabel(context, "Call insights", 14))
        val lines = mutableListOf<String>()
        lines += "Type: ${s.conversationType.replaceFirstChar { it.uppercase() }} (confidence ${s.typeConfidence})"
        lines += "Mood: ${s.mood} · Interest: ${s.interestLevel} · Urgency: ${s.urgencyLevel} · Confusion: ${s.confusionLevel}"
        // Signals and the scorecard only mean something for business conversations.
        if (s.isBusiness) {
            if (s.businessSignals.isNotEmpty()) lines += "Signals: ${s.businessSignals.joinToString(", ")}"
            lines += "Interest score: ${s.interestScore}/100 · Conversion: ${s.conversionProbability} · Follow-up priority: ${s.followUpPriority}"
        }
        if (s.objections.isNotEmpty()) lines += "Concerns: ${s.objections.joinToString(", ")}"
        s.followUps.forEach { fu -> lines += "Follow-up: ${fu.action}${fu.due?.let { " (due $it)" }.orEmpty()} · ${fu.priority}" }
        val entities = listOfNotNull(
            s.entities.phone?.let { "Phone: $it" },
            s.entities.email?.let { "Email: $it" },
            s.entities.money.takeIf { it.isNotEmpty() }?.let { "Amounts: ${it.joinToString(", ")}" },
            s.entities.dates.takeIf { it.isNotEmpty() }?.let { "Dates: ${it.joinToString(", ")}" },
        )
        lines += entities
        lines += "AI confidence: ${s.aiConfidence}. ${s.riskNote}"
        parent.addView(V2FeatureUi.cardBody(context, lines.joinToString("\n")))
        return s
    }
}
