/*
 * Creeps a progress value from 34 toward 70 on a 2.5-second tick, measuring wall-clock time
 * against an estimate derived from the item's duration.
 */
package app.telnetia.ui.v2

import app.telnetia.util.SilentCatch

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Coroutine that creeps the card from 34% to 70% over an estimated server time.
 */
private suspend fun CoroutineScope.simulateProgress(
    item: V2AudioItem,
    progress: suspend (Int) -> Unit,
) {
    try {
        // The estimate is 400 ms per audio second, clamped to 15 s–3 min; for example, 60 s of
        // audio gives 24,000 ms.
        val totalMs = (item.durationSeconds * 400L).coerceIn(15_000L, 180_000L)
        val startMs = System.currentTimeMillis()
        val rangeStart = 34
        val rangeSpan = 70 - rangeStart
        while (true) {
            if (!isActive) break
            delay(2_500)
            val elapsed = System.currentTimeMillis() - startMs
            // Capping at 0.95 keeps the top value at 34 + 36 × 0.95 = 68.2, which truncates to 68.
            val fraction = (elapsed.toDouble() / totalMs.toDouble()).coerceIn(0.0, 0.95)
            val pct = (rangeStart + (rangeSpan * fraction)).toInt().coerceIn(rangeStart, 70)
            try { progress(pct) } catch (expected: Throwable) { SilentCatch.record(expected) }
        }
    } catch (expected: Throwable) {
        SilentCatch.record(expected)
    }
}
