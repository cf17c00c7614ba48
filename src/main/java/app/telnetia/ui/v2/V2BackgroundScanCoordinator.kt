/*
 * Runs one audio scan at a time on an IO coroutine and skips starts that come within minIntervalMs
 * of the last one. Callers arriving mid-scan have their callbacks queued. When the scan ends,
 * whether it succeeded or failed, the running flag is cleared and each queued callback is posted
 * to the main thread. After a successful scan, the item count is recorded in the workflow guard
 * and the scan cache policy.
 */
package app.telnetia.ui.v2

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object V2BackgroundScanCoordinator {
    private const val TAG = "V2BackgroundScan"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mainHandler = Handler(Looper.getMainLooper())
    private val completeCallbacks = mutableListOf<() -> Unit>()
    @Volatile private var running = false
    @Volatile private var lastStartMs = 0L

    @JvmStatic
    fun isRunning(): Boolean = running

    @JvmStatic
    @JvmOverloads
    fun start(
        context: Context,
        reason: String = "background",
        minIntervalMs: Long = 1500L,
        maxResults: Int = 350,
        onComplete: (() -> Unit)? = null
    ) {
        val now = System.currentTimeMillis()
        synchronized(completeCallbacks) {
            if (running) {
                if (onComplete != null) completeCallbacks.add(onComplete)
                Log.i(TAG, "already running; queued callback reason=$reason")
                return
            }
        }
        // Example: with lastStartMs 1000, now 2200 and the default 1500, the gap of 1200 is under
        // 1500, so no scan runs. The callback is still posted, so the caller is not left waiting.
        if (now - lastStartMs < minIntervalMs) {
            Log.i(TAG, "throttled reason=$reason")
            onComplete?.let { mainHandler.post { it() } }
            return
        }
        if (onComplete != null) synchronized(completeCallbacks) { completeCallbacks.add(onComplete) }
        running = true
        lastStartMs = now
        // The application context is held so the long-running coroutine does not keep an Activity
        // alive.
        val appCtx = context.applicationContext
        Log.i(TAG, "start reason=$reason maxResults=$maxResults")
        scope.launch {
            try {
                val result = V2AudioScanner.scan(appCtx, maxResults = maxResults)
                V2WorkflowGuard.markScanComplete(appCtx, V2AudioRepository.audioItems.size)
                V2ScanCachePolicy.markScanned(appCtx, V2AudioRepository.audioItems.size)
                Log.i(TAG, "complete reason=$reason ok=${result.ok} items=${result.items}")
            } catch (t: Throwable) {
                Log.w(TAG, "background scan failed reason=$reason: ${t.message}")
            } finally {
                // Clearing running and snapshotting the queue under the same lock as the queueing
                // at the top means no callback can be added between the copy and the clear and
                // then be dropped.
                val callbacks = synchronized(completeCallbacks) {
                    running = false
                    val copy = completeCallbacks.toList()
                    completeCallbacks.clear()
                    copy
                }
                callbacks.forEach { callback -> mainHandler.post { callback() } }
            }
        }
    }
}
