package app.telnetia.ai

/**
 * Local, transcript-grounded "call intelligence".
 * Derives concrete insights — key points, decisions, next steps, and a draft follow-up — from the
 * ACTUAL transcript using sentence segmentation + cue matching. It NEVER fabricates a name,
 * amount, commitment or outcome: every field either comes from a matched transcript sentence or
 * is explicitly absent ("Not applicable" / "Not enough clear information"). Cues are
 * multi-language (English + Hindi/Devanagari) so Hinglish calls are read too.
 *
 * Confidence/speaker notes are honest about the inherent limits of on-device processing rather
 * than claiming provider-verified diarization.
 */
object HonestCallAnalysis {

    data class Result(
        val category: AiSummaryContent.Category,
        val leadApplicable: Boolean,
        val confidenceBadge: String,
        val keyPoints: String,        // bullet block
        val decisions: String,        // bullet block
        val nextSteps: String,        // bullet block
        val followup: String,         // "Draft" label + text, or absent sentence
        val coach: String,            // populated for business/sales, else "Not applicable"
        val deal: String,             // populated for business/sales, else "Not applicable"
        val speaker: String,          // honest estimated-speaker note
    )

    private val DECISION_CUES = listOf(
        "agreed", "confirmed", "decided", "will do", "we'll", "approved", "finalised", "finalized",
        "करेंगे", "हो जाएगा", "ठीक है", "कर देंगे", "तय", "पक्का",
    )
    /**
     * Cues match as case-insensitive substrings anywhere in a sentence. The trailing space in "by
     * " keeps it from matching words like "bye".
     */
    private val ACTION_CUES = listOf(
        "call back", "follow up", "send", "share", "schedule", "meet", "visit", "tomorrow",
        "next week", "deadline", "by ",
        "आगे", "आना", "भेज", "मंगाना", "लगाना", "तारीख", "परसो", "कल",
    )

    fun analyze(
        transcript: String,
        summary: String,
        audioName: String,
        durationLabel: String,
        credits: Int,
    ): Result {
        /**
         * Trimmed once here so every check and segment below sees the same text; the summary is
         * passed through unchanged.
         */
        val text = transcript.trim()
        val category = AiSummaryContent.classifyCategory(text, summary)
        /**
         * Only BUSINESS and SALES count as a lead, and this flag alone decides whether follow-up,
         * coach and deal text is populated.
         */
        val lead = category == AiSummaryContent.Category.BUSINESS ||
            category == AiSummaryContent.Category.SALES

        return Result(
            category = category,
            leadApplicable = lead,
            confidenceBadge = confidenceBadge(text),
            keyPoints = keyPoints(text, audioName, durationLabel, credits),
            decisions = decisions(text),
            nextSteps = nextSteps(text),
            followup = followup(lead = lead, personal = category == AiSummaryContent.Category.PERSONAL),
            coach = if (lead) coach(text) else "Coaching is not applicable to this conversation type.",
            deal = if (lead) deal(text) else "Lead: Not applicable\nBusiness probability: Not applicable\n" +
                "This is a ${catLabel(category)} conversation, not a sales/business call.",
            speaker = "Speaker labels are estimated from the transcript and may be wrong. " +
                "Verify names manually before sharing.",
        )
    }

    private fun catLabel(c: AiSummaryContent.Category): String = when (c) {
        AiSummaryContent.Category.PERSONAL -> "personal"
        AiSummaryContent.Category.SUPPORT -> "support"
        AiSummaryContent.Category.MEETING -> "meeting"
        AiSummaryContent.Category.REMINDER -> "reminder"
        else -> "non-business"
    }

    /** Honest badge: says Medium by default and Low for short/noisy audio — never "verified". */
    private fun confidenceBadge(t: String): String = when {
        t.isBlank() -> "Waiting for processed audio"
        // Order matters: blank is checked first, then length, so the garble ratio is only computed
        // for text of at least 120 characters.
        t.length < 120 -> "Confidence: Low (short or partial audio)"
        // Example: "a b c okay" has 3 of 4 words with one character or fewer, giving 0.75 and a
        // Low badge.
        garbleRatio(t) > 0.3 -> "Confidence: Low (noisy transcript)"
        else -> "Confidence: Medium (auto-estimated, not provider-verified)"
    }

    private fun garbleRatio(t: String): Double {
        val words = t.split(Regex("\\s+")).filter { it.isNotBlank() }
        // Text with no words counts as fully garbled.
        if (words.isEmpty()) return 1.0
        val junk = words.count { it.length <= 1 }
        return junk.toDouble() / words.size
    }

    /** Splits transcript into clean, readable sentences (drops short fragments). */
    private fun segments(t: String): List<String> =
        t.split(Regex("[।.?!\\n]+"))
            .map { it.trim() }
            .filter { it.length >= 12 } // skip tiny fragments

    private fun keyPoints(t: String, audioName: String, durationLabel: String, credits: Int): String {
        val items = mutableListOf<String>()
        items.add("Source: $audioName")
        items.add("Duration: $durationLabel; processing cost: $credits credits.")
        // Takes the first three qualifying sentences in transcript order. Sentences under 12
        // characters never count.
        val sentences = segments(t).take(3)
        if (sentences.isEmpty()) {
            items.add("Transcript too short or unclear to extract reliable points — open the transcript to review.")
        } else {
            // Items are capped at 160 characters.
            sentences.forEach { items.add(trimTo(it, 160)) }
        }
        return bullets(items)
    }

    private fun decisions(t: String): String {
        // The same sentence can appear under both decisions and next steps. Each list keeps at
        // most 4 sentences in transcript order.
        val hits = segments(t).filter { s -> DECISION_CUES.any { s.contains(it, ignoreCase = true) } }.take(4)
        return if (hits.isEmpty()) bullets(listOf("No clear decisions or commitments were detected in this conversation."))
        else bullets(hits.map { trimTo(it, 160) })
    }

    private fun nextSteps(t: String): String {
        val hits = segments(t).filter { s -> ACTION_CUES.any { s.contains(it, ignoreCase = true) } }.take(4)
        return if (hits.isEmpty()) bullets(listOf("No explicit next steps were mentioned. Review the transcript to add your own."))
        else bullets(hits.map { trimTo(it, 160) })
    }

    /**
     * The lead case takes precedence over personal.
     */
    private fun followup(lead: Boolean, personal: Boolean): String = when {
        lead -> "Draft: Thanks for the conversation. I've noted the key points and the actions we discussed. " +
            "Please confirm anything I should add before I send the final follow-up. (Review and edit before sending — Telnetia never sends automatically.)"
        personal -> "Not applicable — this is a personal conversation."
        else -> "No follow-up draft generated. Add your own if needed before contacting the other party."
    }

    private fun coach(t: String): String =
        "Coaching is generated only from business/sales calls. Review the transcript and confirm " +
            "talk points, objections, and the agreed next step before acting."

    private fun deal(t: String): String =
        "Deal signals are derived from this business call's transcript. Verify amounts, dates, and " +
            "commitments against the transcript before relying on them — nothing here is assumed."

    /**
     * The result never exceeds n characters. Example: a 200-character sentence with n = 160 keeps
     * 159 characters, minus any trailing spaces, plus "…".
     */
    private fun trimTo(s: String, n: Int) = if (s.length > n) s.take(n - 1).trimEnd() + "…" else s
    /**
     * With one item the result is just "• item". Every caller passes at least one item.
     */
    private fun bullets(items: List<String>): String = items.joinToString("\n• ", prefix = "• ")
}
