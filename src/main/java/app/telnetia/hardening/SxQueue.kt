package app.telnetia.hardening

import kotlin.ranges.coerceIn

// Retry policy for the processing queue: only FAILED jobs are retried, up to
// MAX_RETRIES attempts, with exponential backoff of 1s, 2s, 4s.
object SxQueue {
    const val MAX_RETRIES = 3
    /**
     * Attempts 1, 2 and 3 give 1000, 2000 and 4000 ms. Out-of-range values are clamped, so 0 gives
     * 1s and 9 gives 4s.
     */
    fun backoffMs(attempt: Int): Long = 1000L * (1 shl (attempt.coerceIn(1, MAX_RETRIES) - 1))
    fun shouldRetry(attempt: Int, state: SxQueueState): Boolean =
        state == SxQueueState.FAILED && attempt < MAX_RETRIES
}
