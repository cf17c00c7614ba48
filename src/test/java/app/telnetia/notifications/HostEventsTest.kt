/*
 * Drives the app through events that come from outside it, such as a push, a boot broadcast, the
 * clock moving on with due work run, a tap on a notification or a permission answer, and checks
 * which notifications are posted and which screens they open. Each test first prepares state
 * through shared helpers, including pastTheStart, ServerCalls.signIn, TestBackend.server and
 * startHostWorkManager. It then launches a Device, fires one event and reads the posted
 * notifications by title or channel. Tests that start the host WorkManager depend on the @After
 * hook to clear it. The test that inserts into the JVM-wide database deletes its row before it
 * ends.
 */
package app.telnetia.notifications

import android.app.AlarmManager
import android.app.Notification
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.TestListenableWorkerBuilder
import app.telnetia.TelnetiaApplication
import app.telnetia.data.QueuedFile
import app.telnetia.payment.WebPaymentActivity
import app.telnetia.payments.PlanPickerActivity
import app.telnetia.push.TelnetiaPushRegistrar
import app.telnetia.retention.TelnetiaSmartRetentionNotifier
import app.telnetia.testing.Device
import app.telnetia.testing.ServerCalls
import app.telnetia.testing.TestBackend
import app.telnetia.testing.startHostWorkManager
import app.telnetia.testing.pastTheStart
import app.telnetia.ui.MainActivity
import app.telnetia.ui.v2.MainV2Activity
import app.telnetia.ui.v2.TelnetiaPushCenter
import app.telnetia.ui.web.CreditsWebActivity
import app.telnetia.watcher.WatcherService
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The notifications driven by the host's events (a push arriving, boot, time passing, due work,
 * a tap on a notification), as the driver plays them, on the
 * paths that PushJobsTest, RetentionJobsTest and WatcherServiceTest do not take.
 */
@RunWith(RobolectricTestRunner::class)
class HostEventsTest {
    /**
     * Read on every access rather than stored, so each test sees the application Robolectric
     * builds for it; the cast throws if the running application is not a TelnetiaApplication.
     */
    private val app: TelnetiaApplication get() = RuntimeEnvironment.getApplication() as TelnetiaApplication
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000; used both to backdate last_active
     * and to advance the device clock.
     */
    private val day = 24L * 60 * 60 * 1000

    /** The host WorkManager is JVM-wide: the next test's application must not find this one's. */
    @After
    fun dropHostWorkManager() {
        WorkManagerImpl.setDelegate(null)
    }

    /** A server account signed in on the device; returns its user id. */
    private fun signIn(email: String): Long = ServerCalls.signIn(app, email)

    /**
     * Compares EXTRA_TITLE exactly after converting the CharSequence to a String; a notification
     * with no title yields null and is dropped, so a partial title matches nothing.
     */
    private fun Device.titled(title: String) = notifications.filter { it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == title }

    /**
     * Polls up to 100 times, 100 ms of device time apart (about ten seconds), and returns as soon
     * as cond holds; the final check asserts once more so the failure message names what never
     * happened.
     */
    private fun Device.waitUntil(what: String, cond: () -> Boolean) {
        repeat(100) { if (cond()) return; waitFor(100) }
        assertTrue(what, cond())
    }

    @Test
    fun signedInUserOpeningTheAppRegistersItsToken() {
        // Both are prepared before launch so the app opens on MainV2Activity, which the next
        // assertion requires.
        pastTheStart(app)
        signIn("host-reg@test.local")
        val d = Device.launch()
        assertEquals(MainV2Activity::class.java, d.activity!!.javaClass)
        // Reads the task's result directly, so the token task must already be complete here; the
        // same value must then show up among the backend's stored push tokens.
        val token = FirebaseMessaging.getInstance().token.result
        // Registration happens asynchronously after launch, hence polling rather than a single
        // check.
        d.waitUntil("token registered") { TestBackend.server.pushTokens().contains(token) }
        // The registrar's last status must record an HTTP 200 from the server.
        assertTrue(TelnetiaPushRegistrar.lastStatus(app).contains("code=200"))
    }

    @Test
    fun tappingADeliveredPushOpensItsScreen() {
        pastTheStart(app)
        signIn("host-push@test.local")
        val d = Device.launch()
        // Each push type paired with the activity its notification must open; the loop pushes and
        // opens them in turn on the same device, so each tap starts from the screen the previous
        // one reached.
        val targets = mapOf(
            "buy_credits" to WebPaymentActivity::class.java,
            "payment_retry" to PlanPickerActivity::class.java,
            "wallet" to CreditsWebActivity::class.java,
            "streak" to MainV2Activity::class.java,
        )
        for ((type, screen) in targets) {
            // "message": a body key of the second copy's senders, merged into the built service
            d.push(mapOf("type" to type, "title" to "Open $type", "message" to "About $type"))
            // single() also proves the title is posted exactly once, and the body from the
            // "message" key must land in EXTRA_TEXT.
            assertEquals("About $type", d.titled("Open $type").single().extras.getCharSequence(Notification.EXTRA_TEXT).toString())
            d.openNotification("Open $type")
            // The push type is the assertion message, so a failure names which type opened the
            // wrong screen.
            assertEquals(type, screen, d.activity!!.javaClass)
        }
    }

    @Test
    fun scheduledReengagementFetchShowsEachServerMessageOnce() {
        // Started before launch so that the fetch the main screen schedules is enqueued on this
        // WorkManager.
        startHostWorkManager(app)
        pastTheStart(app)
        val uid = signIn("host-reengage@test.local")
        // One server-side message for this user; the work is run twice below and the message must
        // still be posted only once.
        TestBackend.server.addNotification(uid, "Coach has a tip", "Open your last call", "coach")
        val d = Device.launch()
        assertEquals(MainV2Activity::class.java, d.activity!!.javaClass) // it schedules the fetch
        d.work()
        // 15 × 60 × 1000 = 900,000 ms, fifteen minutes, so a repeating fetch can come due again
        // before the second work() call.
        d.clock(15 * 60 * 1000L)
        d.work()
        assertEquals(1, d.titled("Coach has a tip").size)
    }

    @Test
    fun openingTheAppMarksTheUserActiveSoTheIdleNudgeStops() {
        // Seeds the user as idle for four days (4 × 86,400,000 ms back) and one step into the
        // re-engagement sequence; commit() writes synchronously, so launch reads these values.
        app.getSharedPreferences("telnetia_retention", Context.MODE_PRIVATE).edit()
            .putLong("last_active", System.currentTimeMillis() - 4 * day).putInt("reengage_step", 1).commit()
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val d = Device.launch()
        val prefs = app.getSharedPreferences("telnetia_retention", Context.MODE_PRIVATE)
        // last_active must now fall within the last minute, so launch refreshed it; the -1 default
        // on the next line makes a missing reengage_step fail rather than pass as 0.
        assertTrue(prefs.getLong("last_active", 0) > System.currentTimeMillis() - 60_000)
        assertEquals(0, prefs.getInt("reengage_step", -1))
        // The worker runs directly, outside any WorkManager; after the reset it must post nothing
        // on the important channel, the channel the idle nudge uses in RetentionJobsTest.
        runBlocking { TestListenableWorkerBuilder.from(app, TelnetiaRetentionWorker::class.java).build().doWork() }
        assertTrue(d.notifications.none { it.channelId == TelnetiaPushCenter.CHANNEL_IMPORTANT })
    }

    @Test
    fun bootReArmsTheRetentionAlarmThatFiresADayLater() {
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val d = Device.launch()
        // The boot broadcast must leave an alarm scheduled in the shadow AlarmManager.
        d.broadcast(Intent.ACTION_BOOT_COMPLETED)
        assertNotNull(shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm())
        // Advancing a full day and running due work fires the armed alarm, which must post on the
        // retention channel.
        d.clock(day)
        d.work()
        assertTrue(d.notifications.any { it.channelId == TelnetiaSmartRetentionNotifier.CHANNEL_RETENTION })
        // the tick arms the next day's alarm
        assertNotNull(shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm())
    }

    @Test
    fun permissionScreenAsksAndOnGrantSendsTheTestNotification() {
        val d = Device.launch()
        // Opened from the launched activity; settle() lets the new activity come to the front
        // before its class is checked.
        TelnetiaPushNotifier.openPermissionActivity(d.activity!!)
        d.settle()
        assertEquals(TelnetiaNotificationPermissionActivity::class.java, d.activity!!.javaClass)
        // Nothing with the test title may exist before the answer: the notification is sent only
        // after the grant.
        assertTrue(d.titled("Telnetia notification test").isEmpty())
        d.answerPermissions(grant = true)
        assertEquals(1, d.titled("Telnetia notification test").size)
        assertTrue(d.toasts.contains("Telnetia notification sent"))
    }

    /**
     * Ends on the packs deep link: the notice must open MainActivity carrying "/packs" in its
     * deeplink extra.
     */
    @Test
    fun watchedUploadWithoutCreditsPostsTheNoCreditsNoticeThatOpensThePacks() {
        startHostWorkManager(app)
        // Set directly instead of calling pastTheStart; with the server balance at 0 below, the
        // watched upload has no credits to spend.
        app.prefs.onboardingComplete = true
        signIn("host-watch@test.local")
        TestBackend.server.setCredits("host-watch@test.local", 0)
        val d = Device.launch()
        val folder = File(app.filesDir, "Recordings/NoCredits").apply { mkdirs() }
        // A 4000-byte file inside the watched folder; its content only gives it a size.
        val file = File(folder, "call2.m4a").apply { writeBytes(ByteArray(4000) { it.toByte() }) }
        app.prefs.watchedFolders = setOf(folder.path)
        app.prefs.watcherEnabled = true
        // Queued in the database directly, and the returned row kept so it can be deleted at the
        // end.
        val row = runBlocking { app.database.queue().insert(QueuedFile(filePath = file.path, fileName = file.name, fileSize = file.length())) }
        // Starting the watcher and then running due work is the path that reaches the upload and
        // the no-credits notice.
        ContextCompat.startForegroundService(app, Intent(app, WatcherService::class.java))
        d.settle()
        d.work()
        // The posted title includes the leading warning sign, while openNotification below is
        // given the title without it.
        assertEquals(1, d.titled("⚠ Auto-transcription paused").size)
        d.openNotification("Auto-transcription paused")
        assertEquals(MainActivity::class.java, d.activity!!.javaClass)
        assertEquals("/packs", d.activity!!.intent.getStringExtra("deeplink"))
        runBlocking { app.database.queue().delete(row) } // the database is JVM-wide: leave the queue empty
    }

    /** Processing notices for jobs whose ids share a request code: each still opens its own summary and job. */
    @Test
    fun eachProcessingNoticeOpensItsOwnSummaryAndJob() {
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        // Each job's transcriptId equals its id, so an extra read back names the job its
        // PendingIntent was built for.
        fun job(id: Long, state: ProcessingNotificationManager.State) =
            ProcessingNotificationManager.JobNotification(id, "call$id.wav", state, transcriptId = id)
        ProcessingNotificationManager.showOrUpdate(app, job(7L, ProcessingNotificationManager.State.COMPLETED))
        // Posted right after job 7 with the same state; reading job 7's summary back below checks
        // that this later notice did not replace the extras of job 7's PendingIntent.
        ProcessingNotificationManager.showOrUpdate(app, job(1007L, ProcessingNotificationManager.State.COMPLETED))
        ProcessingNotificationManager.showOrUpdate(app, job(8L, ProcessingNotificationManager.State.FAILED))
        // Adds an in-progress notice that the assertions do not read.
        ProcessingNotificationManager.showOrUpdate(app, job(5L, ProcessingNotificationManager.State.UPLOADING))

        val nm = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
        // The test expects job 7's completed notice under id 200_007 and job 8's failed notice
        // under 300_008.
        val summary = nm.getNotification(200_007).contentIntent
        // The Retry action is found by its title; first() throws if the failed notice has no such
        // action.
        val retry = nm.getNotification(300_008).actions.first { it.title == "Retry" }.actionIntent
        // savedIntent is the Intent the PendingIntent was created from; a default of -1 makes a
        // missing extra fail.
        assertEquals(7L, shadowOf(summary).savedIntent.getLongExtra("transcript_id", -1L))
        assertEquals(8L, shadowOf(retry).savedIntent.getLongExtra("job_id", -1L))
    }
}

