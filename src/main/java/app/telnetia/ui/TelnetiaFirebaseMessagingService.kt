/*
 * Receives Firebase callbacks and forwards them to TelnetiaFcmBootstrap: new tokens go to
 * saveAndUpload, and each incoming message is reduced to a title, body and route for
 * showNotification.
 */
package app.telnetia.ui

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class TelnetiaFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.i("TelnetiaFCM", "onNewToken=${TelnetiaFcmBootstrap.mask(token)}")
        TelnetiaFcmBootstrap.saveAndUpload(applicationContext, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        val data = message.data
        Log.i("TelnetiaFCM", "onMessageReceived from=${message.from} dataKeys=${data.keys.joinToString(",")} hasNotification=${message.notification != null}")
        val title = data["title"] ?: data["notification_title"] ?: message.notification?.title ?: "Telnetia"
        // The first non-null key wins, so data holding only message="Hi" gives body "Hi"; an empty
        // string is not null, so it is taken here and then replaced by the default in
        // showNotification.
        val body = data["body"] ?: data["message"] ?: data["notification_body"] ?: message.notification?.body ?: "Open Telnetia for your latest update."
        val route = data["route"] ?: data["type"] ?: data["screen"] ?: "home"
        TelnetiaFcmBootstrap.showNotification(applicationContext, title, body, route)
    }
}
