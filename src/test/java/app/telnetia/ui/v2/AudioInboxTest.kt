package app.telnetia.ui.v2

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.app.job.JobScheduler
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import app.telnetia.audio.AudioScannerWorker
import app.telnetia.audio.V32AudioWatchJobService
import app.telnetia.audio.V32NewRecordingReviewActivity
import app.telnetia.testing.AudioLibrary
import app.telnetia.testing.Device
import app.telnetia.testing.MediaStoreStandIn
import app.telnetia.testing.ServerCalls
import app.telnetia.testing.TestBackend
import app.telnetia.testing.Wav
import app.telnetia.testing.clearAppDatabase
import app.telnetia.testing.pastTheStart
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowJobService

/**
 * From the launcher: a signed-in user finds the recordings copied to the phone in the inbox,
 * selects two and confirms them; the periodic rescan announces new audio and the
 * recording watch alerts about a new recording. The phone's media index is [MediaStoreStandIn].
 */
@RunWith(RobolectricTestRunner::class)
class AudioInboxTest {

    private val app: Application get() = RuntimeEnvironment.getApplication()
    private lateinit var email: String

    /** A user who signed in earlier and has seen the start screens: the app opens on the main screen. */
    @Before
    fun signedInUser() {
        MediaStoreStandIn.install()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        AudioLibrary.clear()
        email = "inbox-${UUID.randomUUID().toString().take(8)}@mail.test"
        ServerCalls.signIn(app, email, "Priya")
        pastTheStart(app)
    }

    /** The transcripts that processing stored must not show up in other tests (one database per process). */
    @After
    fun clearDatabase() = clearAppDatabase(app)

    @Test
    fun grantedAccessScanListsTheRecordingsOrTheEmptyState() {
        val d = openInboxGrantingAccess()
        d.until("the empty state") { d.shows("Scan finished but no audio files were found") }
        assertTrue(d.shows("No audio found yet"))

        copyThreeRecordings()
        d.tap("v2_inbox_scan")
        if (d.dialogs.isNotEmpty()) d.back() // the "run in background" offer
        d.until("three rows") { d.shows("All   3") }
        assertTrue(d.texts.containsAll(listOf("call-a.wav", "call-b.wav", "call-c.wav")))
        // Duration and credit cost of each row (one credit a started 30 s).
        assertTrue(d.texts.any { it.endsWith("0m 20s  •  156 KB") })
        assertTrue(d.texts.any { it.contains("1m 30s") })
        assertTrue(d.texts.containsAll(listOf("✦ 1 cr  •  New", "✦ 3 cr  •  New", "✦ 2 cr  •  New")))
    }

    @Test
    fun searchFilterSelectTwoSeeTheCostAndConfirm() {
        copyThreeRecordings()
        val d = openInboxGrantingAccess()
        d.until("three rows") { d.shows("All   3") }

        d.type("v2_search_input", "call-b")
        d.waitFor(300)
        assertTrue(d.texts.contains("call-b.wav"))
        assertFalse(d.texts.contains("call-a.wav"))
        d.type("v2_search_input", "")
        d.waitFor(300)
        d.tap("v2_tab_processed")
        assertTrue(d.shows("No processed calls yet"))
        d.tap("v2_tab_new")
        assertTrue(d.texts.containsAll(listOf("New   3", "call-a.wav", "call-b.wav", "call-c.wav")))

        d.tap("call-a.wav")
        d.tap("call-b.wav")
        assertTrue(d.texts.containsAll(listOf("✓ call-a.wav", "✓ call-b.wav", "2 selected", "• Cost: 4 cr")))
        d.tap("v2_review_process")
        val sheet = d.dialogs.single()
        assertTrue(sheet.toString(), sheet.containsAll(listOf("Selected files (2)", "0m 20s  •  1 cr", "1m 30s  •  3 cr", "4", "(3 + 1)")))
        d.until("the wallet balance") { d.dialogs.singleOrNull()?.contains("Wallet: 50 cr") == true }
        d.tap("v2_sheet_process")

        // The queue screen takes the two over; the server charges them as they are processed.
        assertEquals(ProcessingQueueV2Activity::class.java, d.activity!!.javaClass)
        val ids = V2AudioRepository.audioItems.filter { it.name == "call-a.wav" || it.name == "call-b.wav" }.map { it.id }
        d.until("both processed") {
            ProcessingJobManager.state.value.jobs.count { it.id in ids && it.status == ProcessingJobManager.STATUS_COMPLETED } == 2
        }
        assertEquals(45, TestBackend.server.credits(email))
    }

    @Test
    fun periodicRescanNotifiesAboutTheNewAudio() {
        copyThreeRecordings()
        val d = openInboxGrantingAccess()
        d.until("three rows") { d.shows("All   3") }

        // Hours later a fourth recording arrives, and the periodic rescan that the grant scheduled runs.
        Thread.sleep(2_600) // past the scanner's 2.5 s reuse of its last result
        MediaStoreStandIn.put("Recordings/call-d.wav", Wav.bytes(30, "Agent: A fourth call.\nCustomer: Noted."))
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(AudioScannerWorker.UNIQUE_NAME).get().single()
        WorkManagerTestInitHelper.getTestDriver(app)!!.apply {
            setAllConstraintsMet(work.id)
            setPeriodDelayMet(work.id)
        }
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        d.until("the new-audio notification") { nm.allNotifications.any { shadowOf(it).contentTitle == "Telnetia found 1 new audio file" } }

        // Review opens the inbox on its New tab, the fourth recording among them.
        val posted = nm.allNotifications.first { shadowOf(it).contentTitle == "Telnetia found 1 new audio file" }
        assertEquals(listOf("Review", "Ignore"), posted.actions.map { it.title.toString() })
        d.open(shadowOf(posted.actions[0].actionIntent).savedIntent)
        assertEquals(ScannedAudioInboxV725Activity::class.java, d.activity!!.javaClass)
        d.until("the fourth row") { d.texts.contains("call-d.wav") }
        assertTrue(d.texts.contains("New   4"))
    }

    @Test
    fun recordingWatchAlertsAndTheReviewOpensTheInbox() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        val d = Device.launch()
        assertEquals(MainV2Activity::class.java, d.activity!!.javaClass)
        // The app armed the watch when it started.
        val jobs = app.getSystemService(JobScheduler::class.java).allPendingJobs
        assertTrue(jobs.any { it.id == 320032 && it.isPeriodic && it.isPersisted })

        MediaStoreStandIn.put("Recordings/new-call.wav", Wav.bytes(40, "Agent: Calling about the order.\nCustomer: Ship it today."))
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        runWatch(d)
        val alert = nm.allNotifications.single { shadowOf(it).contentTitle == "New recording found" }
        assertEquals("Review before AI processing. Credits used only after approval.", shadowOf(alert).contentText)

        d.open(shadowOf(alert.contentIntent).savedIntent)
        assertEquals(V32NewRecordingReviewActivity::class.java, d.activity!!.javaClass)
        assertTrue(d.texts.contains("1 new recording found"))
        d.tap("v2_review_open")
        assertEquals(ScannedAudioInboxV725Activity::class.java, d.activity!!.javaClass)
        d.until("the new recording") { d.texts.contains("new-call.wav") }

        // A recording already reported is not announced again.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        runWatch(d)
        assertTrue(nm.allNotifications.isEmpty())
    }

    // ------------------------------------------------------------------ helpers

    /** From the launcher to the inbox: the main screen's Audio inbox, the access screen, the system's grant. */
    private fun openInboxGrantingAccess(): Device {
        val d = Device.launch()
        assertEquals(MainV2Activity::class.java, d.activity!!.javaClass)
        d.tap("Audio inbox")
        assertEquals(AudioScanPermissionV2Activity::class.java, d.activity!!.javaClass)
        d.tap("v2_allow_scan")
        d.answerPermissions(true)
        assertEquals(ScannedAudioInboxV725Activity::class.java, d.activity!!.javaClass)
        return d
    }

    /** Three call recordings copied into the phone's Recordings folder: 20 s, 90 s and 45 s long. */
    private fun copyThreeRecordings() {
        MediaStoreStandIn.put("Recordings/call-a.wav", Wav.bytes(20, "Agent: Hello Ravi, about the pricing proposal.\nCustomer: Send the quote by Friday."))
        MediaStoreStandIn.put("Recordings/call-b.wav", Wav.bytes(90, "Agent: Thanks for joining the demo.\nCustomer: The budget is approved for the pilot."))
        MediaStoreStandIn.put("Recordings/call-c.wav", Wav.bytes(45, "Agent: Following up on the invoice.\nCustomer: We paid it yesterday."))
    }

    /** The system runs the recording watch job once, until it reports itself finished. */
    private fun runWatch(d: Device) {
        val service = Robolectric.buildService(V32AudioWatchJobService::class.java).create().get()
        service.onStartJob(null)
        d.until("the watch job finished") { Shadow.extract<ShadowJobService>(service).isJobFinished }
    }

    private fun Device.shows(part: String) = texts.any { it.contains(part) }

    /** Lets the app's clock and background work run until [cond] holds (at most 15 s). */
    private fun Device.until(what: String, cond: () -> Boolean) = until(what, 15, cond)
}
