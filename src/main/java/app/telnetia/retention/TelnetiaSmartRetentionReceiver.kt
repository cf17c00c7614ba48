/*
 * Routes broadcasts to the retention notifier and engine. Boot and package-update broadcasts
 * recreate the channel and schedule the next run, the custom test action shows a test
 * notification, and any other action counts as a tick.
 */
package app.telnetia.retention

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class TelnetiaSmartRetentionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent gives a null action, which falls through to the tick branch.
        when (intent?.action) {
            "android.intent.action.BOOT_COMPLETED",
            "android.intent.action.MY_PACKAGE_REPLACED" -> {
                TelnetiaSmartRetentionNotifier.ensureChannel(context)
                TelnetiaSmartRetentionEngine.scheduleNext(context)
            }

            "app.telnetia.SMART_RETENTION_TEST" -> {
                TelnetiaSmartRetentionEngine.showTest(context)
            }

            else -> {
                TelnetiaSmartRetentionNotifier.ensureChannel(context)
                TelnetiaSmartRetentionEngine.onTick(context)
            }
        }
    }
}
