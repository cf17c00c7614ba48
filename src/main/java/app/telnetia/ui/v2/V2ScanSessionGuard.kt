/*
 * Gates scan starts across the app: begin admits a scan only when none is running and the last
 * accepted tap is at least the gap old, and end clears the flag. acceptTap throttles plain taps
 * against the same shared timestamp.
 */
package app.telnetia.ui.v2

object V2ScanSessionGuard {
    @Volatile private var running: Boolean = false
    @Volatile private var lastTapMs: Long = 0L

    @Synchronized
    fun begin(minTapGapMs: Long = 1_200L): Boolean {
        val now = System.currentTimeMillis()
        if (running) return false
        if (now - lastTapMs < minTapGapMs) return false
        running = true
        lastTapMs = now
        return true
    }

    @Synchronized
    fun end() {
        running = false
    }

    @Synchronized
    fun acceptTap(minTapGapMs: Long = 900L): Boolean {
        val now = System.currentTimeMillis()
        if (now - lastTapMs < minTapGapMs) return false
        lastTapMs = now
        return true
    }

    fun isRunning(): Boolean = running
}
