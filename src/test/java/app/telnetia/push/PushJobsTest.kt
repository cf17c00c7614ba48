/*
 * Checks three push paths under Robolectric against the test backend. The first forces a token
 * registration for a signed-in device. The second delivers data messages that must become
 * notifications whose content intents open a screen chosen by the message type. The third drives
 * the push debug screen, which must run a registration and log its outcome. Registration results
 * are read back through the registrar's status text and the server's token list.
 */
package app.telnetia.push

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import app.telnetia.payment.WebPaymentActivity
import app.telnetia.payments.PlanPickerActivity
import app.telnetia.testing.ServerCalls
import app.telnetia.testing.TestBackend
import app.telnetia.ui.web.CreditsWebActivity
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Token registration, a delivered push and the screen it opens, the push debug screen. */
@RunWith(RobolectricTestRunner::class)
class PushJobsTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    private fun signIn(email: String) { ServerCalls.signIn(app, email) }

    /**
     * Reads from the shadow of the NotificationManager, so notifications from earlier deliveries
     * in the same test are still listed.
     */
    private fun posted(): List<Notification> = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun signedInDeviceRegistersItsTokenOnTheServer() {
        signIn("push-reg@test.local")
        // Off the main thread, as the registrar's own callers run it: Tasks.await refuses the main thread.
        var ok = false
        // join() returns only after the registration has finished, so ok holds its result when it
        // is asserted.
        thread { ok = TelnetiaPushRegistrar.forceRegisterBlocking(app, "test") }.join()
        // The registrar's status text is the failure message, so a failed run shows why.
        assertTrue(TelnetiaPushRegistrar.lastStatus(app), ok)
        // This is the device's current token, which the server must now list among the registered
        // ones.
        val token = FirebaseMessaging.getInstance().token.result
        assertTrue(TestBackend.server.pushTokens().contains(token))
        assertTrue(TelnetiaPushRegistrar.lastStatus(app).contains("code=200"))
    }

    @Test
    fun deliveredPushesShowANotificationThatOpensTheirScreen() {
        // Maps each message type to the activity class its notification must open; "streak"
        // expects the launcher activity, resolved from the package manager.
        val targets = mapOf(
            "buy_credits" to WebPaymentActivity::class.java.name,
            "payment_retry" to PlanPickerActivity::class.java.name,
            "wallet" to CreditsWebActivity::class.java.name,
            "streak" to app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component!!.className,
        )
        for ((type, screen) in targets) {
            // Title and body carry the type, so each round can find its own notification among
            // those posted by earlier rounds.
            val msg = RemoteMessage(mapOf("type" to type, "title" to "T-$type", "body" to "B-$type"))
            assertTrue(FirebaseMessagingService.deliver(app, msg))
            val n = posted().last { it.extras.getString(Notification.EXTRA_TITLE) == "T-$type" }
            assertEquals(TelnetiaRemotePushDisplay.CHANNEL_REMOTE, n.channelId)
            // The component of the intent saved in the PendingIntent shows which activity a tap
            // would open.
            assertEquals(screen, shadowOf(n.contentIntent).savedIntent.component!!.className)
        }
    }

    @Test
    fun debugScreenForcesARegistrationAndShowsItsResult() {
        val screen = Robolectric.buildActivity(TelnetiaPushDebugActivity::class.java).setup().get()
        // The screen is a button over a scrolling log.
        val scroll = (screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(1) as ViewGroup
        val log = { (scroll.getChildAt(0) as TextView).text.toString() }
        val end = System.currentTimeMillis() + 10_000
        // The loop polls for up to 10 s of real time, idling the paused main looper so log updates
        // run and sleeping so background work can progress.
        while (!log().contains("done ok=") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50)
        }
        assertTrue(log(), log().contains("done ok=true"))
    }
}
