package app.telnetia.ui.v2

import kotlin.math.ceil
import kotlin.math.max

/**
 * Estimates credits for a transcription with the AI summary add-on.
 */
object V2CreditEstimator {
    private const val SUMMARY_INCLUDED_CREDITS = 1
    /**
     * Example: 61 s bills 2 minutes plus summary, so 3 credits. Zero or negative seconds count as
     * one minute, so 2.
     */
    private const val TRANSCRIBE_SECONDS_PER_CREDIT = 60

    /**
     * Total credits = 1 credit per started minute (ceil, at least 1) + summary add-on (1 credit).
     */
    fun summaryEnabledCredits(durationSeconds: Int): Int =
        max(1, ceil(durationSeconds.coerceAtLeast(1) / TRANSCRIBE_SECONDS_PER_CREDIT.toDouble()).toInt()) +
            SUMMARY_INCLUDED_CREDITS

    /** Human-readable explainer of the credit math. */
    fun summaryEnabledMath(): String =
        "transcription (1 cr/min) + AI summary ($SUMMARY_INCLUDED_CREDITS cr)"
}
