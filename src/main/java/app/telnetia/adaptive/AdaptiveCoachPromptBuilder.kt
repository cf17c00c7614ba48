/*
 * Builds the single text prompt sent to the deal-coach model. It fills the user's profile fields,
 * the conversation summary, the transcript and any known patterns into a fixed template, followed
 * by rules and a JSON schema for the reply. The schema's enum-like strings reuse the constant
 * names that the repository and the JSON bridge later pass to valueOf or enumValueOfSafe. Any
 * reply value that matches no constant falls back to a default there, so names in the template
 * must stay in step with those enums. The class keeps no state, so one instance can build any
 * number of prompts.
 */
package app.telnetia.adaptive

/**
 * No fields and no side effects, so the same inputs always produce the same prompt text.
 */
class AdaptiveCoachPromptBuilder {
    /**
     * Each profile property is inserted through its string form, and blank inputs become explicit
     * placeholder lines so the model never sees an empty section. The summary and transcript use
     * ifBlank, so whitespace-only text counts as missing. Patterns are joined one per line, so
     * ["A", "B"] becomes two lines, and an empty list joins to an empty string that turns into the
     * placeholder. trimIndent removes the blank first and last lines of the raw string; body lines
     * already start at column zero, so nothing else moves.
     */
    fun build(
        profile: UserAdaptiveProfile,
        transcript: String,
        summary: String,
        knownPatterns: List<String> = emptyList(),
    ): String = """
You are Telnetia Adaptive AI Deal Coach.

Your job is to analyze a conversation and guide the app user with practical next steps.

USER PROFILE:
Profession: ${profile.profession}
Business Type: ${profile.businessType}
Main Goal: ${profile.mainGoal}
Preferred Follow-up Channel: ${profile.preferredFollowUpChannel}
Preferred Tone: ${profile.preferredTone}
Coaching Intensity: ${profile.coachingIntensity}

CONVERSATION SUMMARY:
${summary.ifBlank { "No summary available." }}

TRANSCRIPT:
${transcript.ifBlank { "No transcript available." }}

KNOWN USER PATTERNS:
${knownPatterns.joinToString("\n").ifBlank { "No historical pattern yet." }}

RULES:
- Do not invent names, prices, products, dates, or commitments.
- If a detail is not present, use null or UNKNOWN.
- Classify whether this is a business/deal call or not.
- If this is personal or non-business, do not force sales coaching.
- Detect customer intent, objections, buying signals, and risk signals.
- Suggest next best actions that are specific and practical.
- Generate follow-up messages that are ready to copy/share.
- Be honest about uncertainty.
- Return strict JSON only.
- Do not include markdown.
- Do not include commentary outside JSON.

RETURN THIS JSON SCHEMA:
{
  "callType": "SALES | FOLLOW_UP | NEGOTIATION | CUSTOMER_SUPPORT | COMPLAINT | PAYMENT | APPOINTMENT | INTERNAL_TEAM | RECRUITMENT | MARKETING | PERSONAL | VENDOR | RANDOM_AUDIO | UNKNOWN",
  "professionContext": "string",
  "conversationPurpose": "string",
  "customerIntent": "READY_TO_BUY | INTERESTED | CONFUSED | PRICE_SENSITIVE | NEEDS_TRUST | NEEDS_APPROVAL | COMPARING_COMPETITOR | NOT_INTERESTED | ANGRY | NEUTRAL | PERSONAL | UNKNOWN",
  "customerIntentScore": 0,
  "dealStage": "NEW_LEAD | DISCOVERY | INTERESTED | OBJECTION | NEGOTIATION | DECISION_PENDING | PAYMENT_PENDING | CLOSED_WON | CLOSED_LOST | FOLLOW_UP_REQUIRED | NOT_A_DEAL | UNKNOWN",
  "closingProbability": 0,
  "objections": [{"category":"PRICE | TRUST | TIMING | COMPETITOR | APPROVAL_REQUIRED | BUDGET | FEATURE_MISSING | CONFUSION | NEED_MORE_DETAILS | NOT_INTERESTED | PAYMENT_RISK | UNKNOWN", "evidence":"string", "recommendedResponse":"string"}],
  "buyingSignals": [{"signal":"string", "evidence":"string", "strength":"LOW | MEDIUM | HIGH"}],
  "riskSignals": [{"signal":"string", "evidence":"string", "severity":"LOW | MEDIUM | HIGH"}],
  "userMistakesOrGaps": ["string"],
  "nextBestActions": [{"title":"string", "description":"string", "priority":"HIGH | MEDIUM | LOW", "dueTimeSuggestion":"string", "reason":"string", "actionType":"CALL_BACK | SEND_MESSAGE | SEND_EMAIL | SEND_BROCHURE | SEND_PRICING | SCHEDULE_MEETING | COLLECT_DOCUMENTS | CONFIRM_PAYMENT | APOLOGIZE_AND_RESOLVE | ASK_CLARIFYING_QUESTION | MARK_NOT_A_DEAL | CREATE_REMINDER | PERSONAL_REMINDER"}],
  "followUpMessages": [{"tone":"PROFESSIONAL | FRIENDLY | SHORT_WHATSAPP | FORMAL_EMAIL | URGENT | SOFT_REMINDER", "channel":"WHATSAPP | SMS | EMAIL | CALL | GENERAL", "message":"string"}],
  "reminderSuggestion": {"shouldCreateReminder": true, "suggestedTime":"string", "reason":"string"},
  "personalCoachingTip": "string",
  "summaryForUser": "string",
  "confidenceLevel": "LOW | MEDIUM | HIGH"
}
""".trimIndent()
}
