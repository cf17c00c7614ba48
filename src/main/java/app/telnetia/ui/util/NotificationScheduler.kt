/*
 * Enqueues the notification fetch worker twice: once as a unique periodic job and once as a unique
 * one-off run. Both run only while a network connection is available. Calling this on every app
 * start keeps the periodic timing, while the one-off run is replaced each time.
 */
package app.telnetia.ui.util

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Schedules the periodic re-engagement / streak / festival push fetcher (every 15 min).
 */
object NotificationScheduler {
    fun schedulePeriodic(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        // 15 minutes is WorkManager's minimum periodic interval. A retry from the worker first
        // waits 30 minutes, and the wait then grows exponentially.
        val work = PeriodicWorkRequest.Builder(NotificationFetchWorker::class.java, 15, TimeUnit.MINUTES)
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.MINUTES)
            .build()
        // KEEP leaves an already enqueued periodic job and its timing untouched, so repeated calls
        // do not restart the 15-minute cycle.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "telnetia_notif_poll",
            ExistingPeriodicWorkPolicy.KEEP,
            work
        )
        // Run immediately once (replace any stale unique work so we always get a fresh pass).
        val once = OneTimeWorkRequest.Builder(NotificationFetchWorker::class.java).setConstraints(constraints).build()
        WorkManager.getInstance(context).enqueueUniqueWork("telnetia_notif_immediate", ExistingWorkPolicy.REPLACE, once)
    }
}
