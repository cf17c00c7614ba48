/*
 * Registers V32AudioWatchJobService with JobScheduler as a periodic, persisted job. Scheduling
 * again under the same id replaces the earlier job, and any error is ignored.
 */
package app.telnetia.audio

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context

object V32AudioWatchScheduler {
    private const val JOB_ID = 320032
    fun schedule(context: Context) {
        try {
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler ?: return
            val component = ComponentName(context, V32AudioWatchJobService::class.java)
            val builder = JobInfo.Builder(JOB_ID, component)
                .setPersisted(true)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            // Runs every 15 minutes, the JobScheduler minimum, and may run in the last 5 minutes
            // of each period.
            builder.setPeriodic(15 * 60 * 1000L, 5 * 60 * 1000L)
            scheduler.schedule(builder.build())
        } catch (_: Throwable) {
        }
    }
}
