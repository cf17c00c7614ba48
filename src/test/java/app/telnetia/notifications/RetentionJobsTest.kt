/*
 * Runs the retention and re-engagement code directly against the Robolectric application, with
 * notification permission granted before every test. Workers are built with WorkManager's test
 * builders and their doWork is called on the test thread. Broadcasts are sent to the app and the
 * main looper is idled, and the permission screen is built with Robolectric. Results are read from
 * the shadow NotificationManager by title or channel. Retention state is seeded in the
 * telnetia_retention preferences before a worker runs.
 */
package app.telnetia.notifications

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.TestWorkerBuilder
import app.telnetia.retention.TelnetiaSmartRetentionNotifier
import app.telnetia.testing.AudioLibrary
import app.telnetia.testing.Device
import app.telnetia.testing.MediaStoreStandIn
import app.telnetia.testing.ServerCalls
import app.telnetia.testing.TestBackend
import app.telnetia.testing.Wav
import app.telnetia.testing.clearAppDatabase
import app.telnetia.testing.resetWallet
import app.telnetia.testing.pastTheStart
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

/** Server re-engagement, local retention nudges, smart retention alarms, the test notification. */
@RunWith(RobolectricTestRunner::class)
class RetentionJobsTest {
    /**
     * Fetched on each access so every test reads Robolectric's freshly built application.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * 86,400,000 ms, one day; used to backdate last_active and to bound the alarm time.
     */
    private val day = 24L * 60 * 60 * 1000

    @Before
    fun allowNotifications() {
        // Runs before each test so posting is never blocked by a missing runtime permission on API
        // levels that ask for it.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Every notification the shadow NotificationManager currently holds.
     */
    private fun posted(): List<Notification> = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * Exact title match; notifications without a title are left out.
     */
    private fun titled(title: String) = posted().filter { it.extras.getString(Notification.EXTRA_TITLE) == title }

    @Test
    fun serverReengagementMessagesShowOnceEach() {
        val uid = ServerCalls.signIn(app, "reengage@test.local")
        TestBackend.server.addNotification(uid, "Keep your streak", "3 days in a row", "streak")

        // The fetch worker runs twice for the same account, each time with a fresh single-thread
        // executor; the message must still appear only once.
        repeat(2) {
            val worker = TestWorkerBuilder.from(app, NotificationFetchWorker::class.java, Executors.newSingleThreadExecutor()).build()
            // With TestWorkerBuilder, doWork runs synchronously on this thread and returns the
            // Result directly.
            assertTrue(worker.doWork() is ListenableWorker.Result.Success)
        }
        assertEquals(1, titled("Keep your streak").size)
    }

    @Test
    fun idleDaysBringAReengagementNudge() {
        // Four days idle, 4 × 86,400,000 ms back; commit() writes before the worker is built, so
        // the worker reads this value.
        app.getSharedPreferences("telnetia_retention", Context.MODE_PRIVATE).edit()
            .putLong("last_active", System.currentTimeMillis() - 4 * day).commit()
        val worker = TestListenableWorkerBuilder.from(app, TelnetiaRetentionWorker::class.java).build()
        // doWork is a suspend function here, so it is run inside runBlocking.
        runBlocking { worker.doWork() }
        val n = titled("Pick up where you left off").single()
        // The nudge must go on the important channel, the same channel HostEventsTest checks is
        // empty after a launch.
        assertEquals(TelnetiaPushCenter.CHANNEL_IMPORTANT, n.channelId)
    }

    /**
     * From the launcher: two recordings on the phone, one processed, the inbox scanned again; a day
     * later the 12-hour check nudges about the one waiting, and its weekly digest counts the processed call.
     */
    @Test
    fun aRecordingLeftWaitingIsNudgedAndTheDigestCountsTheProcessedOne() {
        // Lets the inbox read the audio files put in place below.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        // nanoTime makes the address unique, so no earlier account's data carries over.
        ServerCalls.signIn(app, "waiting-${System.nanoTime()}@test.local")
        pastTheStart(app)
        AudioLibrary.clear()
        MediaStoreStandIn.install()
        // Two recordings: done.wav is processed through the screens below, and waiting.wav is left
        // untouched.
        MediaStoreStandIn.put("Recordings/done.wav", Wav.bytes(20, "Agent: Hello, about the renewal.\nCustomer: Send the contract today."))
        MediaStoreStandIn.put("Recordings/waiting.wav", Wav.bytes(30, "Agent: Our plan covers ten seats.\nCustomer: We need twenty."))
        val d = Device.launch()
        try {
            d.tap("Audio inbox")
            // "All   2" is the inbox's count label, with its spacing exactly as shown.
            d.until("two rows", 20) { d.texts.contains("All   2") }
            // Taps the recording, then the review and sheet process buttons, in that order.
            listOf("done.wav", "v2_review_process", "v2_sheet_process").forEach { d.tap(it) }
            d.until("processed", 30) { d.texts.contains("Done  •  tap to open the AI summary") }
            d.back()
            d.tap("v2_inbox_scan")
            // Answers the prompt after the scan so the inbox stays open and its completion message
            // can be read.
            d.tap("Stay here")
            d.until("scanned again", 20) { d.texts.any { it.startsWith("✅ Scan complete") } }

            // Backdated by one day, past the 12-hour check, before the worker runs.
            app.getSharedPreferences("telnetia_retention", Context.MODE_PRIVATE).edit()
                .putLong("last_active", System.currentTimeMillis() - day).commit()
            runBlocking { TestListenableWorkerBuilder.from(app, TelnetiaRetentionWorker::class.java).build().doWork() }
            // One recording waiting (waiting.wav) and one call processed (done.wav), counted in
            // the digest text.
            assertEquals(1, titled("You have 1 recording waiting").size)
            assertEquals("You've processed 1 call so far. Open AI to review insights and follow-ups.",
                titled("Your week with Telnetia").single().extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        } finally {
            // In finally, so the wallet, the audio library and the database are reset even when an
            // assertion fails.
            resetWallet()
            AudioLibrary.clear()
            clearAppDatabase(app)
        }
    }

    @Test
    fun bootArmsTheSmartRetentionAlarmAndItsTickPostsAReminder() {
        // setPackage makes the broadcast explicit, so only this app's receivers get it.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        // Idling runs the receiver, which is delivered on the main looper.
        ShadowLooper.idleMainLooper()
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm
        assertNotNull("boot did not arm the retention alarm", alarm)
        // The alarm must be at least a day away, with one minute of slack: trigger > now +
        // 86,400,000 − 60,000.
        assertTrue(alarm!!.triggerAtTime > System.currentTimeMillis() + day - 60_000)

        // Fires the alarm by hand by broadcasting the Intent saved in its PendingIntent, as
        // AlarmManager would on expiry.
        app.sendBroadcast(shadowOf(alarm.operation).savedIntent)
        ShadowLooper.idleMainLooper()
        assertTrue(posted().any { it.channelId == TelnetiaSmartRetentionNotifier.CHANNEL_RETENTION })
    }

    @Test
    fun permissionScreenSendsTheTestNotificationOrOpensTheSettings() {
        // setup() runs create, start and resume; with notifications allowed, the screen sends the
        // test notification and a toast at once.
        Robolectric.buildActivity(TelnetiaNotificationPermissionActivity::class.java).setup()
        assertEquals(1, titled("Telnetia notification test").size)
        assertEquals("Telnetia notification sent", ShadowToast.getTextOfLatestToast())

        // Notifications switched off in the system settings: the screen sends the user there.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        // A second instance, built after notifications are disabled, must toast and start the
        // app's notification settings instead; nextStartedActivity returns the Intent it started.
        val off = Robolectric.buildActivity(TelnetiaNotificationPermissionActivity::class.java).setup().get()
        assertEquals("Enable Telnetia notifications in settings", ShadowToast.getTextOfLatestToast())
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(off).nextStartedActivity.action)
    }
}
