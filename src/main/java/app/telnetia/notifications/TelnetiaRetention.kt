package app.telnetia.notifications

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import app.telnetia.ui.v2.TelnetiaPushCenter
import java.util.concurrent.TimeUnit

/**
 * Persisted re-engagement state + the scheduler that nudges existing users back.
 */
object TelnetiaRetention {

    private const val PREFS = "telnetia_retention"
    private const val K_LAST_ACTIVE = "last_active"
    private const val K_LAST_WEEKLY = "last_weekly"
    private const val K_LAST_REENGAGE = "last_reengage"
    private const val K_REENGAGE_STEP = "reengage_step"
    private const val K_UNPROCESSED = "unprocessed_hint"
    private const val K_PROCESSED_TOTAL = "processed_total"

    private const val WORK_NAME = "telnetia_retention_daily"

    /**
     * 86,400,000 ms.
     */
    private const val DAY_MS = 24L * 60L * 60L * 1000L

    private const val ID_REENGAGE = 880001
    private const val ID_WEEKLY = 880002
    private const val ID_UNPROCESSED = 880003

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Records the user as active now. */
    fun markActive(ctx: Context) {
        prefs(ctx).edit()
            .putLong(K_LAST_ACTIVE, System.currentTimeMillis())
            .putInt(K_REENGAGE_STEP, 0) // engaging resets the ladder
            .apply()
    }

    /** Remember the current unprocessed-recording count so the retention check can reference it. */
    fun noteUnprocessed(ctx: Context, count: Int) {
        prefs(ctx).edit().putInt(K_UNPROCESSED, count).apply()
    }

    /** Increment the running total of processed calls (drives the weekly digest). */
    fun noteProcessed(ctx: Context) {
        val p = prefs(ctx)
        // Starts from 0 when nothing is stored yet.
        p.edit().putInt(K_PROCESSED_TOTAL, p.getInt(K_PROCESSED_TOTAL, 0) + 1).apply()
    }

    /** Schedule the periodic (every 12 hours) retention worker. Safe to call repeatedly. */
    fun schedule(ctx: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
            .build()
        // With KEEP, a worker that is already enqueued keeps its schedule, so repeated calls do
        // not reset the 12-hour timing.
        val work = PeriodicWorkRequest.Builder(TelnetiaRetentionWorker::class.java, 12L, TimeUnit.HOURS)
            .setConstraints(constraints)
            .build()
        WorkManager.getInstance(ctx.applicationContext).enqueueUniquePeriodicWork(
            WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            work,
        )
    }

    /** One retention cycle: possibly a re-engagement, an unprocessed-recordings and a weekly nudge. */
    fun runChecks(ctx: Context) {
        val p = prefs(ctx)
        val now = System.currentTimeMillis()
        // With no stored last-active time the user counts as active now: 0 inactive days, so
        // neither the ladder nor the unprocessed nudge fires.
        val lastActive = p.getLong(K_LAST_ACTIVE, now)
        // Integer division rounds down. 71 hours of inactivity gives 2 days, still below the 3-day
        // ladder threshold.
        val inactiveDays = ((now - lastActive) / DAY_MS).toInt()

        // 1) Re-engagement ladder: only after a real lapse (>=3 days, <31), and at most one
        //    push every 3 days, escalating by step.
        val reDue = now - p.getLong(K_LAST_REENGAGE, 0L) >= 3L * DAY_MS
        // reDue was read before this block stores the new timestamp, so the unprocessed nudge
        // below can also fire in the same cycle.
        if (inactiveDays in 3..30 && reDue) {
            val step = p.getInt(K_REENGAGE_STEP, 0)
            val (title, body) = reengageCopy(step, p.getInt(K_UNPROCESSED, 0))
            TelnetiaPushCenter.notifyImportant(ctx, title, body, ID_REENGAGE)
            // The step is capped at 2, so the third and later pushes reuse the last copy.
            p.edit()
                .putLong(K_LAST_REENGAGE, now)
                .putInt(K_REENGAGE_STEP, (step + 1).coerceAtMost(2))
                .apply()
        }

        // 2) Nudge unprocessed work, if any.
        if (inactiveDays >= 1 && p.getInt(K_UNPROCESSED, 0) > 0 && reDue) {
            // Within the ladder's range sending this stores nothing, so it goes out again on each
            // cycle while the conditions hold. Past that range it stores the re-engage time.
            val n = p.getInt(K_UNPROCESSED, 0)
            TelnetiaPushCenter.notifyImportant(
                ctx,
                "You have $n recording${if (n == 1) "" else "s"} waiting",
                "Process ${if (n == 1) "it" else "them"} to get summaries, deal insights, and follow-ups.",
                ID_UNPROCESSED,
            )
            if (inactiveDays > 30) p.edit().putLong(K_LAST_REENGAGE, now).apply()
        }

        // 3) Weekly digest, at most once per 7 days, only when there's something to report.
        val lastWeekly = p.getLong(K_LAST_WEEKLY, 0L)
        val total = p.getInt(K_PROCESSED_TOTAL, 0)
        // With no stored digest time the first digest goes out on the first cycle with a nonzero
        // total.
        if (now - lastWeekly >= 7L * DAY_MS && total > 0) {
            TelnetiaPushCenter.notifyImportant(
                ctx,
                "Your week with Telnetia",
                "You've processed $total call${if (total == 1) "" else "s"} so far. Open AI to review insights and follow-ups.",
                ID_WEEKLY,
            )
            p.edit().putLong(K_LAST_WEEKLY, now).apply()
        }
    }

    /**
     * Any step above 1 uses the last copy. The unprocessed count only shows up at step 1.
     */
    private fun reengageCopy(step: Int, unprocessed: Int): Pair<String, String> = when (step) {
        0 -> "Pick up where you left off" to
            "Telnetia is ready to turn your next call into clear summaries and follow-ups."
        1 -> "Your AI call coach is waiting" to
            if (unprocessed > 0) "You have $unprocessed recording(s) ready to process."
            else "Process a call and Telnetia will start coaching the way you work."
        else -> "Don't lose momentum on your deals" to
            "Re-open Telnetia to capture pain points, objections, and next steps automatically."
    }
}
