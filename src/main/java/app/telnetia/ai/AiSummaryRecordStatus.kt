/*
 * Pairs each summary status with its wire string and display label, and parses wire strings back.
 */
package app.telnetia.ai

enum class AiSummaryRecordStatus(val wire: String, val display: String) {
    GENERATED("GENERATED", "Generated"),
    NOT_GENERATED("NOT_GENERATED", "Not generated"),
    PROCESSING("PROCESSING", "Processing"),
    FAILED_RETRY("FAILED_RETRY", "Failed — retry"),
    LOW_CONFIDENCE("LOW_CONFIDENCE", "Low confidence"),
    NOT_APPLICABLE("NOT_APPLICABLE", "Not applicable"),
    TRANSCRIPT_NOT_READY("TRANSCRIPT_NOT_READY", "Transcript not ready"),
    NEEDS_REVIEW("NEEDS_REVIEW", "Needs review"),
    INSUFFICIENT_CREDITS("INSUFFICIENT_CREDITS", "Insufficient credits");

    companion object {
        /**
         * Unknown or null strings fall back to NOT_GENERATED, so parsing never fails; matching is
         * exact and case-sensitive.
         */
        fun fromWire(s: String?): AiSummaryRecordStatus = entries.firstOrNull { it.wire == s } ?: NOT_GENERATED
    }
}
