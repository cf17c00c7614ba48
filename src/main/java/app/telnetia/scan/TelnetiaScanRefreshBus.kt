/*
 * Records when a scan starts, finishes or fails, and tells registered refresh callbacks about it.
 * Each lifecycle call writes its timestamps and last count to preferences, bumps an in-memory
 * counter, then posts work to the main looper. On completion and failure, a push notification is
 * posted before the listeners run; completion also informs the retention engine synchronously. The
 * readers compare the stored start and done times to judge whether a scan is still likely running.
 */
package app.telnetia.scan

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.telnetia.notifications.TelnetiaPushNotifier
import app.telnetia.retention.TelnetiaSmartRetentionEngine
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicLong

/**
 * Process-wide refresh pulse for scan start, completion and failure.
 * Scan timestamps are kept in shared preferences; listeners are notified on the main thread.
 */
object TelnetiaScanRefreshBus {
    private val main = Handler(Looper.getMainLooper())
    /**
     * Copy-on-write lets callbacks register or unregister from any thread while a posted loop
     * iterates over a snapshot; removal needs the same lambda instance.
     */
    private val listeners = CopyOnWriteArraySet<() -> Unit>()
    /**
     * Held only in memory, so it restarts at 0 with the process; a caller can compare it with a
     * saved value to detect any scan event since.
     */
    private val memoryVersion = AtomicLong(0)

    @JvmStatic
    fun register(listener: () -> Unit) { listeners.add(listener) }

    @JvmStatic
    fun unregister(listener: () -> Unit) { listeners.remove(listener) }

    @JvmStatic
    fun markScanStarted(context: Context) {
        context.applicationContext
            .getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_LAST_SCAN_STARTED_AT, System.currentTimeMillis())
            .apply()
        // No done time is written here, so isScanLikelyRunning sees started later than done until
        // a completion or failure call.
        memoryVersion.incrementAndGet()
        main.post { listeners.forEach { runCatching { it() } } }
    }

    @JvmStatic
    fun markScanCompleted(context: Context, count: Int = -1) {
        memoryVersion.incrementAndGet()
        context.applicationContext
            .getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_LAST_SCAN_DONE_AT, System.currentTimeMillis())
            .putInt(KEY_LAST_SCAN_COUNT, count)
            .apply()
        val app = context.applicationContext
        TelnetiaSmartRetentionEngine.onScanCompleted(app, count)
        main.post {
            runCatching {
                TelnetiaPushNotifier.processingComplete(
                    context.applicationContext,
                    when {
                        // For example, count 12 gives "12 records are ready to review", while a
                        // negative count falls through to the plain message.
                        count > 0 -> "Scan complete — $count records are ready to review"
                        count == 0 -> "Scan complete — no eligible audio found"
                        else -> "Scan complete"
                    }
                )
            }
            listeners.forEach { runCatching { it() } }
        }
    }

    @JvmStatic
    fun markScanFailed(context: Context, reason: String = "Scan could not complete") {
        memoryVersion.incrementAndGet()
        context.applicationContext
            .getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_LAST_SCAN_DONE_AT, System.currentTimeMillis())
            .putInt(KEY_LAST_SCAN_COUNT, -1)
            .apply()
        main.post {
            runCatching {
                TelnetiaPushNotifier.processingComplete(
                    context.applicationContext,
                    "Scan paused — ${reason.take(90)}"
                )
            }
            listeners.forEach { runCatching { it() } }
        }
    }

    @JvmStatic
    fun lastScanStartedAt(context: Context): Long =
        context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getLong(KEY_LAST_SCAN_STARTED_AT, 0L)

    @JvmStatic
    fun lastScanDoneAt(context: Context): Long =
        context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getLong(KEY_LAST_SCAN_DONE_AT, 0L)

    @JvmStatic
    fun lastScanCount(context: Context): Int =
        context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getInt(KEY_LAST_SCAN_COUNT, -1)

    @JvmStatic
    @JvmOverloads
    fun isScanLikelyRunning(context: Context, staleMs: Long = SCAN_RUNNING_STALE_MS): Boolean {
        val started = lastScanStartedAt(context)
        if (started <= 0L) return false
        val done = lastScanDoneAt(context)
        val now = System.currentTimeMillis()
        // Example: started at 1,000, done at 500 and now 61,000 gives true; once now minus started
        // exceeds the window, or the clock reads earlier than started, it gives false.
        return started > done && now >= started && (now - started) <= staleMs
    }

    @JvmStatic
    fun scanElapsedSeconds(context: Context): Long {
        val started = lastScanStartedAt(context)
        if (started <= 0L) return 0L
        // Counting continues after the scan ends, since the start time is never cleared; the clamp
        // returns 0 if the clock moved back.
        return ((System.currentTimeMillis() - started) / 1000L).coerceAtLeast(0L)
    }

    @JvmStatic
    fun version(): Long = memoryVersion.get()

    private const val PREF = "telnetia_scan_refresh_bus"
    private const val KEY_LAST_SCAN_STARTED_AT = "last_scan_started_at"
    private const val KEY_LAST_SCAN_DONE_AT = "last_scan_done_at"
    private const val KEY_LAST_SCAN_COUNT = "last_scan_count"
    /**
     * 600,000 ms, which is ten minutes.
     */
    private const val SCAN_RUNNING_STALE_MS = 10 * 60 * 1000L
}
