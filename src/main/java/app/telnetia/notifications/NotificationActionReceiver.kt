/*
 * Receives broadcasts from notification actions. Only ACTION_DISMISS is acted on: it cancels the
 * notification whose id arrives in EXTRA_NOTIFICATION_ID. Intents without an action are dropped,
 * and other actions are only logged.
 */
package app.telnetia.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationManagerCompat

class NotificationActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        Log.d(TAG, "received: $action")
        when (action) {
            ACTION_DISMISS -> handleDismiss(context, intent)
            else -> Log.w(TAG, "unknown action: $action")
        }
    }

    private fun handleDismiss(context: Context, intent: Intent) {
        // The -1 default marks a missing extra, and any negative id is ignored.
        val id = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1)
        if (id < 0) return
        try {
            NotificationManagerCompat.from(context).cancel(id)
            Log.d(TAG, "dismissed notification id=$id")
        } catch (t: Throwable) {
            Log.w(TAG, "dismiss failed: ${t.message}")
        }
    }

    companion object {
        private const val TAG = "TelnetiaNotifReceiver"
        /**
         * These are public so that senders can build intents that match what onReceive checks.
         */
        const val ACTION_DISMISS = "app.telnetia.notifications.ACTION_DISMISS"
        const val EXTRA_NOTIFICATION_ID = "extra_notification_id"
    }
}
