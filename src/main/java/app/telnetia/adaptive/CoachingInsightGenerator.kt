/*
 * Turns an AdaptiveCoachResult and the raw transcript into coaching text: a purpose label, one
 * tip, a list of gaps and a one-line summary. Each method is a first-match decision over the
 * result's flags and lists or over transcript keywords. Non-deal calls get productivity wording
 * instead of deal advice.
 */
package app.telnetia.adaptive

class CoachingInsightGenerator {
    fun conversationPurpose(callType: CallType, profile: UserAdaptiveProfile, transcript: String): String {
        val lower = transcript.lowercase()
        // The call type overrides keywords for personal, complaint and recruitment calls. After
        // that, transcript keywords decide in order, and the profile's main goal is the fallback.
        return when {
            callType == CallType.PERSONAL -> "Personal action tracking"
            callType == CallType.COMPLAINT -> "Complaint resolution"
            callType == CallType.RECRUITMENT -> "Recruitment discussion"
            // Both words are checked because "pricing" does not contain "price".
            lower.contains("price") || lower.contains("pricing") -> "Pricing / proposal discussion"
            lower.contains("payment") -> "Payment follow-up"
            lower.contains("demo") || lower.contains("meeting") -> "Demo or meeting scheduling"
            else -> profile.mainGoal
        }
    }

    /**
     * Only the first true condition sets the tip. Objections therefore outrank buying signals, and
     * buying signals count only when there is also a next best action.
     */
    fun personalTip(result: AdaptiveCoachResult): String = when {
        !result.isDealCall ->
            "This does not look like a deal call. Capture action items and reminders, but avoid forcing deal-closing pressure."
        result.objections.isNotEmpty() ->
            "Handle the main objection before pitching more. Ask one clarifying question, then respond with proof and a clear next step."
        result.buyingSignals.isNotEmpty() && result.nextBestActions.isNotEmpty() ->
            "Customer showed interest. Move fast: send the follow-up and ask for a specific confirmation today."
        result.riskSignals.isNotEmpty() ->
            "Risk is present. Confirm budget, decision maker, timeline, and next action before the lead goes cold."
        else ->
            "End future calls by summarizing value, confirming next step, and asking a closing question."
    }

    fun gaps(result: AdaptiveCoachResult, transcript: String): List<String> {
        val lower = transcript.lowercase()
        return buildList {
            // Each deal check adds a gap only when none of its keywords appears in the transcript.
            // A call with isDealCall false always ends with the single placeholder line.
            if (result.isDealCall && !lower.contains("next step") && !lower.contains("proceed") && !lower.contains("confirm")) {
                add("No clear closing / next-step question detected.")
            }
            if (result.isDealCall && !lower.contains("budget") && !lower.contains("price") && !lower.contains("pricing")) {
                add("Budget or pricing was not clearly confirmed.")
            }
            if (result.isDealCall && !lower.contains("decision") && !lower.contains("approval") && !lower.contains("manager")) {
                add("Decision maker / approval path was not captured.")
            }
            if (isEmpty()) add("No major conversation gap detected from available transcript.")
        }.take(4)
    }

    fun summary(result: AdaptiveCoachResult): String =
        if (!result.isDealCall) {
            "Call type: ${result.callType.name}. Showing personal/productivity guidance instead of deal scoring."
        } else {
            "${result.customerIntent.name.replace('_', ' ')} · ${result.dealStage.name.replace('_', ' ')} · ${result.closingProbability}% close probability. Next: ${result.nextBestActions.firstOrNull()?.title ?: "Follow up"}."
        }
}
