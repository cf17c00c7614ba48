/*
 * On each broadcast it receives, logs the action and schedules a forced push-token registration
 * three seconds later on the main thread.
 */
package app.telnetia.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log

class TelnetiaPushBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        Log.i("SonorixPushV12W", "Boot/package receiver action=${intent?.action}")
        val app = context.applicationContext
        Handler(Looper.getMainLooper()).postDelayed({
            // Reason tag falls back to receiver_unknown when the intent or its action is null.
            TelnetiaPushRegistrar.forceRegister(app, "receiver_${intent?.action ?: "unknown"}")
        }, 3000)
    }
}
