/*
 * Applies a finished scan's outcome to the activity: it clears scanRunning, then, unless the
 * activity is finishing or destroyed, renders success or failure.
 */
package app.telnetia.ui.v2

import android.util.Log
import app.telnetia.notifications.TelnetiaRetention

internal class ScanResultCompletion(
    private val activity: ScannedAudioInboxV725Activity,
    private val result: Result<V2AudioScanner.ScanResult>,
) : Runnable {
    override fun run() {
        // This is cleared before the lifecycle check, so the flag is reset even when the screen is
        // closing.
        activity.scanRunning = false
        if (!activity.isFinishing && !activity.isDestroyed) {
            // On success, the chips and list refresh before the repository is saved and the
            // unprocessed count is recorded.
            result.getOrNull()?.let { scanResult ->
                activity.renderFilterChips()
                activity.refresh()
                activity.handleIncomingSingleProcessIntent()
                V2AudioInboxDiskCache.safeSaveRepository(activity, "activity-captured-after-refresh")
                // The retention check's "recordings waiting" nudge counts from this.
                TelnetiaRetention.noteUnprocessed(activity, activity.notProcessedCount())
                // An ok of false still arrives as a successful Result; it reports the scanner's
                // message, or a permission hint when there is none.
                val statusMessage = if (scanResult.ok) {
                    "✅ Scan complete — " + scanResult.items + " files discovered"
                } else {
                    "⚠️ Scan could not finish — " + (scanResult.errorMessage ?: "check permission")
                }
                activity.showScanStatus(statusMessage)
                TelnetiaPremiumRuntime.applyToRoot(activity.findViewById(android.R.id.content))
            }
            result.exceptionOrNull()?.let { throwable ->
                activity.refresh()
                activity.showScanStatus("⚠️ Scan failed safely — " + (throwable.message ?: "unknown error"))
                Log.w("V725Inbox", "scan failed: " + throwable.message)
            }
        }
    }
}
