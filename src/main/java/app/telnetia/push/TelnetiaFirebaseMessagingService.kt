package app.telnetia.push

import app.telnetia.wallet.WalletRefresher
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class TelnetiaFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        TelnetiaPushRegistrar.registerToken(applicationContext, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        val data = message.data ?: emptyMap()
        // Notification payload fields take priority over data fields, then the other data keys
        // the server's senders use. Title and body may both be null.
        val title = message.notification?.title ?: data["title"] ?: data["notification_title"]
        val body  = message.notification?.body  ?: data["body"] ?: data["message"] ?: data["notification_body"]

        TelnetiaRemotePushDisplay.show(applicationContext, title, body, data)

        // Falls back to "type", then "sync_now". Any command not listed below only sends a
        // heartbeat.
        val command = (data["command"] ?: data["type"] ?: "sync_now")

        when (command) {
            // Wallet-related pushes
            "credits_updated",
            "credit_arrived",
            "credits_exhausted",
            "low_credits",
            "refresh_wallet" -> {
                // Nudge wallet fast polling; failures are ignored
                runCatching { WalletRefresher.nudgeFastPoll("push_${data["command"] ?: data["type"]}") }
                // Still runs if the nudge throws, because runCatching swallows that failure.
                TelnetiaPushRegistrar.heartbeat(applicationContext)
            }

            else -> TelnetiaPushRegistrar.heartbeat(applicationContext)
        }
    }
}
