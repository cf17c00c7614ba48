package app.telnetia.notifications

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.TestWorkerBuilder
import app.telnetia.retention.TelnetiaSmartRetentionNotifier
import app.telnetia.testing.ServerCalls
import app.telnetia.testing.TestBackend
import app.telnetia.ui.util.NotificationFetchWorker
import app.telnetia.ui.v2.TelnetiaPushCenter
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** J66 server re-engagement, J67 local retention nudges, J68 smart retention alarms, J69 the test notification. */
@RunWith(RobolectricTestRunner::class)
class RetentionJobsTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val day = 24L * 60 * 60 * 1000

    @Before
    fun allowNotifications() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun posted(): List<Notification> = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private fun titled(title: String) = posted().filter { it.extras.getString(Notification.EXTRA_TITLE) == title }

    @Test
    fun serverReengagementMessagesShowOnceEach() {
        val uid = ServerCalls.signIn(app, "reengage@test.local")
        TestBackend.server.addNotification(uid, "Keep your streak", "3 days in a row", "streak")

        repeat(2) {
            val worker = TestWorkerBuilder.from(app, NotificationFetchWorker::class.java, Executors.newSingleThreadExecutor()).build()
            assertTrue(worker.doWork() is ListenableWorker.Result.Success)
        }
        assertEquals(1, titled("Keep your streak").size)
    }

    @Test
    fun idleDaysBringAReengagementNudge() {
        app.getSharedPreferences("telnetia_retention", Context.MODE_PRIVATE).edit()
            .putLong("last_active", System.currentTimeMillis() - 4 * day).commit()
        val worker = TestListenableWorkerBuilder.from(app, TelnetiaRetentionWorker::class.java).build()
        runBlocking { worker.doWork() }
        val n = titled("Pick up where you left off").single()
        assertEquals(TelnetiaPushCenter.CHANNEL_IMPORTANT, n.channelId)
    }

    @Test
    fun bootArmsTheSmartRetentionAlarmAndItsTickPostsAReminder() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        ShadowLooper.idleMainLooper()
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm
        assertNotNull("boot did not arm the retention alarm", alarm)
        assertTrue(alarm!!.triggerAtTime > System.currentTimeMillis() + day - 60_000)

        app.sendBroadcast(shadowOf(alarm.operation).savedIntent)
        ShadowLooper.idleMainLooper()
        assertTrue(posted().any { it.channelId == TelnetiaSmartRetentionNotifier.CHANNEL_RETENTION })
    }

    @Test
    fun permissionScreenSendsTheTestNotification() {
        Robolectric.buildActivity(TelnetiaNotificationPermissionActivity::class.java).setup()
        assertEquals(1, titled("Telnetia notification test").size)
        assertEquals("Telnetia notification sent", ShadowToast.getTextOfLatestToast())
    }
}
