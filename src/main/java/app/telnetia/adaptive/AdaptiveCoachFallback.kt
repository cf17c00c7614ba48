/*
 * Produces an AdaptiveCoachResult from a transcript by running fixed rule-based detectors and
 * generators in sequence. The transcript, or the summary when the transcript is blank, feeds
 * objection, buying-signal and risk detection. Those lists choose the deal stage, the stage and
 * signals give a closing score, and the score picks the customer intent. The result is then built
 * in steps with copy, because next actions, follow-up messages, gaps, tip and summary each read
 * fields filled in before them.
 */
package app.telnetia.adaptive

class AdaptiveCoachFallback {
    private val callClassifier = CallTypeClassifier()
    private val objectionDetector = ObjectionDetector()
    private val buyingSignalDetector = BuyingSignalDetector()
    private val riskSignalDetector = RiskSignalDetector()
    private val stageClassifier = DealStageClassifier()
    private val actionGenerator = NextBestActionGenerator()
    private val followUpGenerator = FollowUpMessageGenerator()
    private val insightGenerator = CoachingInsightGenerator()

    fun analyze(audioId: String, transcript: String, summary: String, profile: UserAdaptiveProfile, transcriptId: Long? = null): AdaptiveCoachResult {
        // Fall back to the summary when the transcript is blank.
        val cleanTranscript = transcript.ifBlank { summary }.trim()
        // When both transcript and summary are blank, a placeholder result marked FALLBACK is
        // returned, and follow-up messages are still generated from it.
        if (cleanTranscript.isBlank()) {
            val empty = AdaptiveCoachResult(
                audioId = audioId,
                transcriptId = transcriptId,
                callType = CallType.UNKNOWN,
                professionContext = profile.profession,
                conversationPurpose = "No transcript available",
                customerIntent = CustomerIntent.UNKNOWN,
                dealStage = DealStage.UNKNOWN,
                personalCoachingTip = "No transcript was available. Re-open or process the audio first.",
                summaryForUser = "Process an audio to unlock your AI Deal Coach.",
                source = AdaptiveCoachSource.FALLBACK
            )
            return empty.copy(followUpMessages = followUpGenerator.generate(profile, empty))
        }
        // Unlike the detectors below, the call type is classified from the raw transcript and
        // summary rather than cleanTranscript.
        val callType = callClassifier.classify(transcript, summary)
        val objections = objectionDetector.detect(cleanTranscript)
        val buyingSignals = buyingSignalDetector.detect(cleanTranscript)
        val riskSignals = riskSignalDetector.detect(cleanTranscript, objections)
        // Order matters: the stage needs all three signal lists, the closing probability needs the
        // stage, and the intent needs the probability.
        val stage = stageClassifier.classify(callType, objections, buyingSignals, riskSignals, cleanTranscript)
        val closingProbability = stageClassifier.closingProbability(stage, buyingSignals, objections, riskSignals)
        val customerIntent = customerIntent(callType, closingProbability, objections, buyingSignals, riskSignals)
        val insights = insightGenerator.conversationPurpose(callType, profile, cleanTranscript)
        // The closing percent is clamped to 0..100 and forced to 0 for NOT_A_DEAL, while
        // customerIntentScore keeps the raw value. Confidence is MEDIUM only above 180 characters and
        // never HIGH here.
        val result = AdaptiveCoachResult(
            audioId = audioId,
            transcriptId = transcriptId,
            callType = callType,
            professionContext = profile.profession,
            conversationPurpose = insights,
            customerIntent = customerIntent,
            closingProbability = closingProbability.coerceIn(0, 100).let { if (stage == DealStage.NOT_A_DEAL) 0 else it },
            dealStage = stage,
            customerIntentScore = closingProbability,
            objections = objections,
            buyingSignals = buyingSignals,
            riskSignals = riskSignals,
            nextBestActions = emptyList(),
            followUpMessages = emptyList(),
            reminderSuggestion = ReminderSuggestion(
                shouldCreateReminder = callType != CallType.RANDOM_AUDIO,
                suggestedTime = if (buyingSignals.isNotEmpty() || objections.isNotEmpty()) "Today" else profile.reminderPreference,
                reason = if (buyingSignals.isNotEmpty()) "Buying signal detected" else "Keep follow-up visible"
            ),
            confidenceLevel = if (cleanTranscript.length > 180) ConfidenceLevel.MEDIUM else ConfidenceLevel.LOW,
            source = AdaptiveCoachSource.RULE_BASED
        )
        // Actions start empty in result and are added here from stage and signals, so enriched
        // already carries them when it is passed to the follow-up generator.
        val enriched = result.copy(
            nextBestActions = actionGenerator.generate(profile, callType, stage, objections, buyingSignals, riskSignals)
        )
        val followUp = followUpGenerator.generate(profile, enriched)
        // gaps, personalTip and summary read enriched, which holds the actions but not the
        // follow-up messages added in this same copy.
        return enriched.copy(
            followUpMessages = followUp,
            userMistakesOrGaps = insightGenerator.gaps(enriched, cleanTranscript),
            personalCoachingTip = insightGenerator.personalTip(enriched),
            summaryForUser = insightGenerator.summary(enriched),
            updatedAt = System.currentTimeMillis()
        )
    }

    /**
     * Checks run in a fixed priority and the first match wins, so any matching objection outranks
     * the closing score, and any buying signal counts before the low-score check. Example: closing
     * 10 with one low-strength buying signal, no objections and no angry risk gives INTERESTED,
     * not NOT_INTERESTED.
     */
    private fun customerIntent(callType: CallType, closing: Int, objections: List<Objection>, buyingSignals: List<BuyingSignal>, riskSignals: List<RiskSignal>): CustomerIntent {
        if (callType == CallType.PERSONAL) return CustomerIntent.PERSONAL
        if (callType == CallType.INTERNAL_TEAM || callType == CallType.RANDOM_AUDIO || callType == CallType.UNKNOWN) return CustomerIntent.UNKNOWN
        // Price and budget come before trust, approval and competitor, so a call with both price
        // and trust objections is PRICE_SENSITIVE.
        if (objections.any { it.category == ObjectionCategory.PRICE || it.category == ObjectionCategory.BUDGET }) return CustomerIntent.PRICE_SENSITIVE
        if (objections.any { it.category == ObjectionCategory.TRUST }) return CustomerIntent.NEEDS_TRUST
        if (objections.any { it.category == ObjectionCategory.APPROVAL_REQUIRED }) return CustomerIntent.NEEDS_APPROVAL
        if (objections.any { it.category == ObjectionCategory.COMPETITOR }) return CustomerIntent.COMPARING_COMPETITOR
        // Matched by the text "Angry" anywhere in the signal, ignoring case.
        if (riskSignals.any { it.signal.contains("Angry", ignoreCase = true) }) return CustomerIntent.ANGRY
        // Example: closing 85 with no signals gives READY_TO_BUY, closing 70 gives INTERESTED, and
        // closing 40 with no signals falls through to NEUTRAL.
        if (closing >= 82 || buyingSignals.any { it.strength == SignalStrength.HIGH }) return CustomerIntent.READY_TO_BUY
        if (closing >= 60 || buyingSignals.isNotEmpty()) return CustomerIntent.INTERESTED
        if (closing <= 15) return CustomerIntent.NOT_INTERESTED
        return CustomerIntent.NEUTRAL
    }
}
