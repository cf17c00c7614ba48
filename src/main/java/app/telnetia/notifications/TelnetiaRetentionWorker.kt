package app.telnetia.notifications

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

/**
 * Runs the retention checks in the background.
 */
class TelnetiaRetentionWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result = try {
        TelnetiaRetention.runChecks(applicationContext)
        Result.success()
    } catch (_: Throwable) {
        Result.success()   // failures are swallowed; the worker always reports success
    }
}
