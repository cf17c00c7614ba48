/*
 * Turns a no-charge reason code into the sentence shown when no credits were taken; each known
 * code has its own message, and any other non-empty code gets a generic one.
 */
package app.telnetia.ai

/** Maps a no-charge reason code to a human explanation shown when no credits were taken. */
object NoChargeReason {
    fun explain(code: String?): String = when (code) {
        "transcript_not_ready" ->
            "Transcript wasn't ready, so no credits were used."
        "insufficient_credits" ->
            "Not enough credits to generate this summary."
        "already_generated" ->
            "Already generated earlier — retry was free."
        "transcript_too_short" ->
            "Recording was too short to summarize — no charge."
        "unusable_result" ->
            "The result wasn't usable — no credits were taken."
        "generation_failed" ->
            "Generation failed on our side — you were not charged."
        // A null or empty code yields an empty string rather than the generic message.
        null, "" -> ""
        else -> "No charge applied."
    }
}
