package app.telnetia.audio

import android.app.Application
import android.util.Log

import app.telnetia.notifications.TelnetiaNotificationCenter

/**
 * Boot orchestration for the audio library. Idempotent and resilient:
 * any failure degrades to a single logged line and the app keeps running.
 *
 *   - One boot per process; later calls are ignored.
 *   - Never throws. Every Throwable is caught and logged.
 *   - Skips the worker entirely when the user has no audio access
 *     (no runtime permission and no SAF folder). The notification
 *     center is still initialised.
 */
object AudioLibraryBootstrap {

    private const val TAG = "TelnetiaAudioBoot"
    private const val PERIODIC_INTERVAL_HOURS = 6L

    @Volatile
    private var booted = false

    @Synchronized
    fun boot(app: Application) {
        if (booted) {
            Log.d(TAG, "boot: already booted, ignoring")
            return
        }
        // The flag is set before the try block, so a boot that fails is not retried in this
        // process.
        booted = true
        try {
            TelnetiaNotificationCenter.init(app)

            val hasAccess = AudioAccessManager.hasAnyAccess(app)
            val lastScanAt = AudioScanLedger.lastScanAt(app)
            // When lastScanAt is 0 this is the whole epoch time, so the explicit 0 check below
            // decides that case.
            val msSinceLastScan = System.currentTimeMillis() - lastScanAt
            // The ledger is read again here only to log its size.
            Log.i(TAG, "boot: hasAccess=$hasAccess lastScanAgo=${msSinceLastScan}ms ledgerSize=${AudioScanLedger.read(app).size}")

            // Bring the periodic worker online only when the user has
            // granted some access path.
            if (hasAccess) {
                AudioScannerWorker.schedulePeriodic(app, PERIODIC_INTERVAL_HOURS)
                // Also kick an immediate scan if there was never a scan or
                // the last one is older than one hour.
                if (lastScanAt == 0L || msSinceLastScan > 3_600_000L) {
                    // 3_600_000 ms is one hour. A last scan 90 minutes ago (5_400_000 ms) triggers
                    // a one-off run alongside the periodic one.
                    AudioScannerWorker.runOnce(app)
                }
            } else {
                Log.d(TAG, "boot: skipping worker — no audio access yet")
            }
        } catch (t: Throwable) {
            Log.e(TAG, "boot failed silently: ${t.message}", t)
        }
    }
}
