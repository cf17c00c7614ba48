package app.telnetia.retention

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.util.Calendar

/**
 * Decides when the smart retention reminders of [TelnetiaSmartRetentionNotifier] go out. One
 * inexact alarm a day wakes [TelnetiaSmartRetentionReceiver] (any action it does not name is a
 * tick); each tick posts one reminder and arms the next alarm. Scans feed it: a finished scan that
 * found recordings posts "scan ready", and the time of the last scan picks between a re-engage
 * reminder (no scan for three days) and the daily motivation.
 */
object TelnetiaSmartRetentionEngine {
    private const val PREF = "telnetia_smart_retention_engine"
    private const val KEY_LAST_SCAN_STARTED_AT = "last_scan_started_at"
    private const val ACTION_TICK = "app.telnetia.SMART_RETENTION_TICK"
    private const val REQUEST_CODE = 26100
    private const val DAY_MS = 24 * 60 * 60 * 1000L
    private const val REENGAGE_AFTER_MS = 3 * DAY_MS

    /** Arms the next tick one day from now; scheduling again replaces the pending alarm. */
    @JvmStatic
    fun scheduleNext(context: Context) {
        val app = context.applicationContext
        val alarms = app.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val intent = Intent(app, TelnetiaSmartRetentionReceiver::class.java).setAction(ACTION_TICK)
        val pending = PendingIntent.getBroadcast(
            app,
            REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Inexact, so the system may batch it with other wake-ups; no exact-alarm permission needed.
        runCatching { alarms.set(AlarmManager.RTC, System.currentTimeMillis() + DAY_MS, pending) }
    }

    @JvmStatic
    fun showTest(context: Context) {
        TelnetiaSmartRetentionNotifier.test(context.applicationContext)
    }

    /** Posts the reminder that fits the time since the last scan, then arms the next tick. */
    @JvmStatic
    fun onTick(context: Context) {
        val app = context.applicationContext
        val lastScan = prefs(app).getLong(KEY_LAST_SCAN_STARTED_AT, 0L)
        if (lastScan > 0L && System.currentTimeMillis() - lastScan > REENGAGE_AFTER_MS) {
            TelnetiaSmartRetentionNotifier.reengage(app)
        } else {
            TelnetiaSmartRetentionNotifier.dailyMotivation(app, Calendar.getInstance().get(Calendar.DAY_OF_YEAR))
        }
        scheduleNext(app)
    }

    @JvmStatic
    fun onScanStarted(context: Context) {
        prefs(context).edit().putLong(KEY_LAST_SCAN_STARTED_AT, System.currentTimeMillis()).apply()
    }

    /** A count of 0 or less (nothing found, or unknown) posts nothing. */
    @JvmStatic
    fun onScanCompleted(context: Context, count: Int) {
        if (count > 0) TelnetiaSmartRetentionNotifier.scanReady(context.applicationContext, count)
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
}
