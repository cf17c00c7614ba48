/*
 * Maps scan counts to an inbox decision and stores the last scan's folder, counts and timestamp in
 * sx_hardening prefs; decide is pure and can take counts read back by lastFound and lastProcessed.
 */
package app.telnetia.hardening

import android.content.Context

// Empty Inbox / Open Inbox state. Until a scan has found records the primary action
// is Scan; afterwards it switches to Open. Scan counters are kept locally in prefs.
object SxInbox {
    private const val PREF = "sx_hardening"

    fun decide(found: Int, processed: Int): SxInboxDecision {
        // Clamped so that processed above found shows 0 ready; for example, found 3 and processed
        // 5 gives 0.
        val ready = (found - processed).coerceAtLeast(0)
        // A zero or negative found always yields the empty Scan state, whatever processed is.
        return if (found <= 0)
            SxInboxDecision(SxInboxView.EMPTY, SxPrimaryAction.SCAN, "Scan",
                true, "No recordings yet — scan a folder to begin.")
        else
            SxInboxDecision(SxInboxView.HAS_RECORDS, SxPrimaryAction.OPEN, "Open",
                false, "$found records found · $processed processed · $ready ready.")
    }

    fun saveScan(ctx: Context, folderUri: String?, found: Int, processed: Int) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putString("inbox_folder_uri", folderUri)
            .putInt("inbox_found", found)
            .putInt("inbox_processed", processed)
            .putLong("inbox_scan_ts", System.currentTimeMillis())
            .apply()
    }

    fun lastFound(ctx: Context): Int =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getInt("inbox_found", 0)

    fun lastProcessed(ctx: Context): Int =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getInt("inbox_processed", 0)

    fun lastFolderUri(ctx: Context): String? =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("inbox_folder_uri", null)

    /**
     * Only the found count matters here, so a scan that found zero records counts as no prior
     * scan.
     */
    fun hasPriorScan(ctx: Context): Boolean = lastFound(ctx) > 0
}
