/*
 * Saves the last scan's time and item count in private shared preferences and decides from them
 * whether a blocking scan is due. It also offers id-based deduplication and tap debouncing.
 */
package app.telnetia.ui.v2

import android.content.Context
import android.view.View

object V2WorkflowGuard {
    private const val PREF = "telnetia_workflow_guard"
    private const val KEY_SCAN_DONE_AT = "scan_done_at"
    private const val KEY_SCAN_COUNT = "scan_count"
    /**
     * 24 hours in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private const val STALE_MS = 24L * 60L * 60L * 1000L

    fun markScanComplete(context: Context, count: Int) {
        context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putLong(KEY_SCAN_DONE_AT, System.currentTimeMillis())
            .putInt(KEY_SCAN_COUNT, count.coerceAtLeast(0))
            .apply()
    }

    fun shouldShowBlockingScan(context: Context): Boolean {
        val prefs = context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val count = prefs.getInt(KEY_SCAN_COUNT, 0)
        val at = prefs.getLong(KEY_SCAN_DONE_AT, 0L)
        // True if nothing was saved, the count is 0, or the scan is over a day old; a count of 5
        // saved 25 hours ago still returns true.
        return count <= 0 || at <= 0L || System.currentTimeMillis() - at > STALE_MS
    }

    fun scanSummary(context: Context): String {
        val prefs = context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val count = prefs.getInt(KEY_SCAN_COUNT, 0)
        return if (count > 0) "✓ $count cached items" else "No scan yet"
    }

    fun <T : V2AudioItem> distinctSelection(items: List<T>): List<T> {
        val seen = HashSet<Any?>()
        val out = ArrayList<T>()
        // The first item for each id wins, and input order is kept.
        for (item in items) if (seen.add(item.id)) out.add(item)
        return out
    }

    fun guardTap(view: View, block: () -> Unit) {
        if (!view.isEnabled) return
        view.isEnabled = false
        // Posted before block runs, so the view re-enables after 1600 ms even if block throws.
        view.postDelayed({ view.isEnabled = true }, 1600)
        block()
    }
}
