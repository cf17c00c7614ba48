package app.telnetia.ui.v2

import android.content.Context

/**
 * Lightweight persisted hints for Inbox scan lifecycle.
 *
 * We persist the last successful scan time + item count so the UI can summarize cached
 * work and decide when an automatic rescan is due.
 */
object V2ScanCachePolicy {
    /**
     * This is the same preference file and keys as V2ScanPersistence, so both objects read and
     * overwrite one scan time and count.
     */
    private const val PREF = "telnetia_v2_scan_cache"
    private const val KEY_LAST_SCAN = "last_successful_scan_ms"
    private const val KEY_COUNT = "last_item_count"

    private const val STALE_AFTER_MS = 24 * 60 * 60 * 1000L

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    fun markScanned(context: Context, count: Int) {
        prefs(context).edit()
            .putLong(KEY_LAST_SCAN, System.currentTimeMillis())
            .putInt(KEY_COUNT, count.coerceAtLeast(0))
            .apply()
    }

    fun cachedCount(context: Context): Int = prefs(context).getInt(KEY_COUNT, 0)

    fun shouldAutoScanOnInbox(context: Context): Boolean {
        val p = prefs(context)
        val count = p.getInt(KEY_COUNT, 0)
        val lastScan = p.getLong(KEY_LAST_SCAN, 0L)
        // A missing timestamp or a zero count, including a scan that found nothing, always asks
        // for a rescan. Otherwise a rescan is due once 24 hours have passed.
        if (count <= 0 || lastScan <= 0L) return true
        return System.currentTimeMillis() - lastScan > STALE_AFTER_MS
    }

    fun summary(context: Context): String {
        val count = cachedCount(context)
        return if (count > 0) "✓ $count cached items" else "No scan yet"
    }
}
