/*
 * Runs the push-token registration under WorkManager via
 * TelnetiaPushRegistrar.forceRegisterBlocking, tagged "workmanager". A false result asks
 * WorkManager to retry later with backoff.
 */
package app.telnetia.push

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class TelnetiaPushTokenWorker(
    appContext: Context,
    params: WorkerParameters,
) : Worker(appContext, params) {
    override fun doWork(): Result {
        val ok = TelnetiaPushRegistrar.forceRegisterBlocking(applicationContext, "workmanager")
        return if (ok) Result.success() else Result.retry()
    }
}
