package app.telnetia.data

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object QueueMigrationVerifier {

    private const val TAG = "QueueMigVerify"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Set before the probe is launched, so a failed probe is not retried in this process.
     */
    @Volatile private var ran: Boolean = false

    /**
     * Idempotent guard — only the first call does anything.
     * Runs on its own background coroutine so it never blocks the caller.
     */
    @JvmStatic
    fun runOnce(context: Context) {
        if (ran) return
        ran = true
        // The application context keeps the background coroutine from holding a shorter-lived
        // context.
        val app = context.applicationContext
        scope.launch {
            // Any failure is only logged, never thrown to the caller. SupervisorJob keeps the
            // scope usable after a failure.
            runCatching {
                val db = TelnetiaDatabase.get(app)
                // Smoke probe: reading processing_jobs and one
                // queue_events row fails fast if either table is
                // missing or mis-shaped; the failure is logged below.
                val jobs = db.processingJobs().all()
                val events = db.queueEvents().recent(1)
                Log.i(
                    TAG,
                    "OK — processing_jobs=${jobs.size} rows, queue_events table reachable (probe=${events.size})",
                )
            }.onFailure { t ->
                Log.e(TAG, "DB smoke check FAILED: ${t.message ?: t.javaClass.simpleName}", t)
            }
        }
    }
}
