/*
 * Throttles work per key: shouldRun records the time and returns true only when at least minGapMs
 * has passed since that key's last accepted run, and forget clears a key.
 */
package app.telnetia.ui.v2

import java.util.concurrent.ConcurrentHashMap

object TelnetiaMicroPerf {
    private val lastRun = ConcurrentHashMap<String, Long>()

    fun shouldRun(key: String, minGapMs: Long): Boolean {
        val now = System.currentTimeMillis()
        val last = lastRun[key] ?: 0L
        if (now - last < minGapMs) return false
        lastRun[key] = now
        return true
    }

    fun forget(key: String) {
        lastRun.remove(key)
    }
}
