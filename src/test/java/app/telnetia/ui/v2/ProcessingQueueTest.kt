/*
 * Drives recordings from selection through the processing queue under Robolectric, then checks
 * both what the app shows and what the test backend records as this account's credits. Each test
 * signs in a fresh random address on a reset wallet and makes its recordings through AudioLibrary
 * or MediaStoreStandIn. It then either builds the inbox and queue activities itself or drives a
 * launched Device by taps. The queue screen asks for TelnetiaProcessingService; runService builds
 * and starts it from that request, and awaitEnded pumps the main looper until every named job has
 * a final status and the service has stopped itself. Results are read from ProcessingJobManager's
 * jobs, the database, the posted notifications and the on-screen text.
 */
package app.telnetia.ui.v2

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.telnetia.R
import app.telnetia.TelnetiaApplication
import app.telnetia.data.PreferencesManager
import app.telnetia.testing.AudioLibrary
import app.telnetia.testing.AudioLibrary.recording
import app.telnetia.testing.Device
import app.telnetia.testing.MediaStoreStandIn
import app.telnetia.testing.ServerCalls
import app.telnetia.testing.TestBackend
import app.telnetia.testing.Wav
import app.telnetia.testing.clearAppDatabase
import app.telnetia.testing.resetWallet
import app.telnetia.testing.pastTheStart
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Processing recordings against the replacement backend: the inbox's confirmation, the queue screen
 * and the processing service, the candidate pipeline, the notifications and their actions, and the credit
 * checks the server keeps: 402 with too few credits (paywall, nothing charged), 409 for a recording
 * it is still processing, nothing charged for a failed transcription.
 */
@RunWith(RobolectricTestRunner::class)
class ProcessingQueueTest {

    /**
     * A getter rather than a stored value, so each access returns the application Robolectric made
     * for the current test.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Set in signIn with a random part, so every test gets its own account on the server; the
     * tests expect a new account to start at 50 credits, as the first checks assert.
     */
    private lateinit var email: String

    @Before
    fun signIn() {
        // Granted before any screen or service runs, so the app's notification posts and its audio
        // reads are allowed by the shadow application.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_MEDIA_AUDIO)
        // Empties the recordings a previous test registered, so recording() calls below make up
        // the whole library.
        AudioLibrary.clear()
        resetWallet() // a process singleton: an earlier test's balance must not be this account's
        // take(8) keeps the first eight characters of the UUID, which are enough to keep addresses
        // apart between tests.
        email = "proc-${UUID.randomUUID().toString().take(8)}@mail.test"
        // Signs this account into the app; later calls such as ServerCalls.upload read the token
        // this leaves in PreferencesManager.
        ServerCalls.signIn(app, email, "Priya")
    }

    /**
     * The database and the wallet are one instance per process and outlive the test's application:
     * the transcripts and the balance of these tests must not show up in other tests.
     */
    @After
    fun clearDatabase() {
        clearAppDatabase(app)
        resetWallet()
    }

    @Test
    fun confirmedRecordingsAreProcessedAndTheServerChargesTheirCost() {
        // recording(name, seconds, words) makes a recording of that length whose spoken text is
        // these words; the length drives the cost and the words come back in the stored
        // transcript.
        val a = recording("call-a.wav", 20, "Agent: Hello Ravi, this is Priya from Acme about the pricing proposal.\nCustomer: Please send the quote by Friday and we will decide next week.")
        val b = recording("call-b.wav", 90, "Agent: Thanks for joining the demo of our billing product.\nCustomer: The budget is approved, we want to start the pilot next month.")
        // Marks both rows selected, which is what the inbox's process button and confirm sheet act
        // on.
        V2AudioRepository.select(a.id, true)
        V2AudioRepository.select(b.id, true)
        // Baseline taken before any processing, so the later 45 shows a cost of exactly 5.
        assertEquals(50, TestBackend.server.credits(email))

        // The inbox's confirm sheet hands over to the queue screen.
        val inboxIntent = Intent(app, ScannedAudioInboxV725Activity::class.java).putExtra("telnetia_start_scan", false)
        val inbox = Robolectric.buildActivity(ScannedAudioInboxV725Activity::class.java, inboxIntent).setup().get()
        inbox.findViewById<View>(R.id.v2_review_process).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<View>(R.id.v2_sheet_process).performClick()
        // nextStartedActivity only returns the Intent the sheet launched; the test builds the
        // queue activity from it itself, so the extras arrive exactly as the app set them.
        val queueIntent = shadowOf(inbox).nextStartedActivity
        assertEquals(ProcessingQueueV2Activity::class.java.name, queueIntent.component!!.className)
        assertTrue(queueIntent.getBooleanExtra("from_process", false))

        val queue = Robolectric.buildActivity(ProcessingQueueV2Activity::class.java, queueIntent).setup().get()
        // Takes the service Intent the queue screen requested during setup and runs it; the
        // assertions inside fail if the screen requested none.
        val service = runService()
        awaitEnded(service, a.id, b.id)
        // Advances the main looper's clock 800 ms so UI updates posted after the jobs end have run
        // before the screen is read.
        idle(800)

        assertEquals(ProcessingJobManager.STATUS_COMPLETED, job(a.id).status)
        assertEquals(ProcessingJobManager.STATUS_COMPLETED, job(b.id).status)
        assertEquals(V2AudioStatus.COMPLETED, a.status)
        assertEquals(V2AudioStatus.COMPLETED, b.status)
        // 20 s: 1 + 1 for the summary; 90 s: 2 + 1.
        assertEquals(45, TestBackend.server.credits(email))
        // The app's own copy of the balance has to match the server's 45 as well.
        assertEquals(45, V2AudioRepository.walletBalance)
        // transcriptId is set when a job completes; the !! fails the test if the database has no
        // row for it.
        val stored = runBlocking { (app as TelnetiaApplication).database.transcripts().get(a.transcriptId!!) }!!
        assertTrue(stored.transcriptText, stored.transcriptText.contains("pricing proposal"))
        // A positive serverId shows the stored transcript carries the server's id for it.
        assertTrue(stored.serverId!! > 0)
        val shown = texts(queue.window.decorView)
        // texts() lists TextViews in layout order, so a row's status line is the text right after
        // its file name; a missing name gives indexOf -1, and -1 + 1 = 0 compares the first text
        // on screen, which fails.
        assertEquals("Done  •  tap to open the AI summary", shown[shown.indexOf("call-a.wav") + 1])
        assertEquals("Done  •  tap to open the AI summary", shown[shown.indexOf("call-b.wav") + 1])
        // Completed recordings are dropped from the selection.
        assertFalse(a.id in V2AudioRepository.selectedIds)
    }

    @Test
    fun candidatePipelineSyncsEstimatesConfirmsAndQueues() = runBlocking {
        // A long value under an unrelated key in another known auth file ("session") is no token.
        app.getSharedPreferences("session", Context.MODE_PRIVATE).edit().putString("device_fingerprint", "3f9a".repeat(12)).commit()
        val a = recording("cand-a.wav", 20, "Agent: Hello, calling about the renewal.\nCustomer: Send the contract today.")
        val b = recording("cand-b.wav", 90, "Agent: Our plan covers ten seats.\nCustomer: We need twenty seats by March.")
        // Answers with a JSON array holding one row per recording sent, each with the client_id it
        // came from and a candidate_id.
        val synced = V2BackendBridge.syncCandidates(app, listOf(a, b))
        assertTrue(synced.toString(), synced is V2BackendBridge.Outcome.Ok)
        val rows = (synced as V2BackendBridge.Outcome.Ok).value
        assertEquals(2, rows.length())
        for (i in 0 until rows.length()) {
            val row = rows.getJSONObject(i)
            // Rows are matched back by client_id, not by position; get().toString() reads
            // candidate_id whether the server sends it as a number or a string.
            listOf(a, b).first { it.id == row.getString("client_id") }.serverCandidateId = row.get("candidate_id").toString()
        }

        // The ids go as one plain array: the estimate covers both recordings.
        val estimate = V2BackendBridge.estimate(app, listOf(a, b))
        assertTrue(estimate.toString(), estimate is V2BackendBridge.Outcome.Ok)
        val est = (estimate as V2BackendBridge.Outcome.Ok).value
        // 20 s costs 1 + 1 and 90 s costs 2 + 1, so 2 + 3 = 5; the balance of 50 is untouched by
        // estimating.
        assertEquals(5, est.total)
        assertEquals(50, est.balance)
        assertEquals(2, est.perFile.size)

        // Confirmation takes the server's candidate ids stored above, not the local recording ids.
        val confirmed = V2BackendBridge.confirmJobs(app, listOf(a.serverCandidateId!!, b.serverCandidateId!!))
        assertTrue(confirmed.toString(), confirmed is V2BackendBridge.Outcome.Ok)
        assertEquals(2, (confirmed as V2BackendBridge.Outcome.Ok).value.getJSONArray("jobs").length())

        val queued = V2BackendBridge.queue(app) as V2BackendBridge.Outcome.Ok
        assertEquals(2, queued.value.length())
        // The job value is nullable; the !! fails the test if the server hands out no next job.
        val next = (V2BackendBridge.nextJob(app) as V2BackendBridge.Outcome.Ok).value!!
        val result = V2BackendBridge.getJobResult(app, next.get("job_id").toString()) as V2BackendBridge.Outcome.Ok
        // No processing service runs in this test, so the job handed out is still queued.
        assertEquals("queued", result.value.status)

        // Confirming costs nothing yet, and too few credits refuse the confirmation.
        assertEquals(50, TestBackend.server.credits(email))
        val c = recording("cand-c.wav", 30, "Agent: One more call.\nCustomer: Fine.")
        val syncedC = (V2BackendBridge.syncCandidates(app, listOf(c)) as V2BackendBridge.Outcome.Ok).value
        // The balance drops to 1 after cand-c is synced but before it is confirmed, so only the
        // confirmation meets the shortage.
        TestBackend.server.setCredits(email, 1)
        val refused = V2BackendBridge.confirmJobs(app, listOf(syncedC.getJSONObject(0).get("candidate_id").toString()))
        assertTrue(refused.toString(), refused is V2BackendBridge.Outcome.Err)
        assertEquals(402, (refused as V2BackendBridge.Outcome.Err).code)
        // userMessage() turns the 402 into the text the app shows.
        assertEquals("Not enough credits. Top up to continue.", refused.userMessage())
    }

    @Test
    fun finishedJobNotificationOpensTheSummary() {
        val a = recording("notify-a.wav", 20, "Agent: Hello, this is about the warehouse order.\nCustomer: Ship the order on Monday please.")
        V2AudioRepository.select(a.id, true)
        // Opens the queue screen directly with from_process set, as the inbox would, without going
        // through the inbox.
        startQueue()
        val service = runService()
        awaitEnded(service, a.id)

        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertEquals(ProcessingJobManager.STATUS_COMPLETED, job(a.id).status)
        // When the notification is missing, the error lists every posted title to show what was
        // posted instead.
        val done = shadowOf(nm).allNotifications.firstOrNull { shadowOf(it).contentTitle == "AI summary ready" }
            ?: error("posted: " + shadowOf(nm).allNotifications.map { shadowOf(it).contentTitle })
        // The order matters: actions[0], used below, has to be View Summary.
        assertEquals(listOf("View Summary", "View Transcript"), done.actions.map { it.title.toString() })
        // savedIntent is the Intent held inside the action's PendingIntent, the one a tap would
        // start.
        val open = shadowOf(done.actions[0].actionIntent).savedIntent
        assertEquals(AiSummaryV2Activity::class.java.name, open.component!!.className)
        // The -1 default would make the comparison fail if the extra were missing.
        assertEquals(a.transcriptId, open.getLongExtra("transcript_id", -1L))

        val screen = Robolectric.buildActivity(AiSummaryV2Activity::class.java, open).setup()
        val summary = screen.get()
        // Gives the screen half a second of looper time to load and show the transcript.
        idle(500)
        val stored = runBlocking { (app as TelnetiaApplication).database.transcripts().get(a.transcriptId!!) }!!
        val shown = texts(summary.window.decorView).joinToString("\n")
        // The summary the server made from the recording's words.
        assertTrue(shown, shown.contains(stored.summaryText!!.lineSequence().first()))
        assertTrue(shown, shown.contains("Main topics: order, warehouse"))
        // closed, so that its balance request, answered late, does not reach the next test
        screen.pause().stop().destroy()
    }

    @Test
    fun tooFewCreditsEndOnThePaywallWithoutACharge() {
        // Set before processing: a 20 s recording needs 1 + 1 = 2 credits, one more than there
        // are.
        TestBackend.server.setCredits(email, 1)
        val a = recording("poor.wav", 20, "Agent: Hello there.\nCustomer: Call me later.")
        V2AudioRepository.select(a.id, true)
        val queue = startQueue()
        val service = runService()
        awaitEnded(service, a.id)
        idle(800)

        // A job the server refuses for credits ends as refunded, not failed.
        assertEquals(ProcessingJobManager.STATUS_REFUNDED, job(a.id).status)
        assertEquals("Wallet balance insufficient. Add credits to retry.", job(a.id).errorMessage)
        assertEquals(1, TestBackend.server.credits(email))
        assertNull(a.transcriptId)
        // With the job refused, the queue screen moves on to the paywall and names itself as the
        // source.
        val next = shadowOf(queue).nextStartedActivity
        assertEquals(PaywallV2Activity::class.java.name, next.component!!.className)
        assertEquals("processing_queue", next.getStringExtra("source"))
    }

    /** From the launcher: a recording the balance does not cover posts the notice that offers credits; nothing is charged. */
    @Test
    fun fromTheLauncherARecordingBeyondTheBalancePostsTheInsufficientCreditsNotice() {
        TestBackend.server.setCredits(email, 1)
        MediaStoreStandIn.install()
        MediaStoreStandIn.put("Recordings/long.wav", Wav.bytes(20, "Agent: Hello there.\nCustomer: Call me later."))
        pastTheStart(app)
        val d = Device.launch()
        d.tap("Audio inbox")
        // Waits for the inbox's All tab to count the one recording the media store holds.
        d.until("the row") { d.texts.contains("All   1") }
        confirm(d, "long.wav")
        d.until("the paywall") { d.activity is PaywallV2Activity }
        // single() also requires that exactly one such notice was posted.
        val notice = d.notifications.single { shadowOf(it).contentTitle == "Not enough credits" }
        // 2 needed is 1 + 1 for the 20 s recording against the balance of 1.
        assertEquals("Need 2 credits, only 1 available. Add credits to continue.", shadowOf(notice).contentText)
        assertEquals(listOf("Add Credits"), notice.actions.map { it.title.toString() })
        assertEquals(1, TestBackend.server.credits(email))
    }

    @Test
    fun theSameRecordingIsRefusedAsADuplicateWhileTheServerStillProcessesIt() {
        val words = "Agent: Hello, following up on the invoice.\nCustomer: It was paid yesterday."
        // The same audio, sent from another device, still waits in the server's queue.
        TestBackend.server.setProcessingDelayMs(60_000)
        // Uses the app's own saved token, so the server sees the same account as the copy.
        ServerCalls.upload(PreferencesManager(app).authToken!!, "dup-1.wav", words, path = "/api/call/upload")
        // Reset right after the first upload, so nothing else in the test is held up by the delay.
        TestBackend.server.setProcessingDelayMs(0)
        val copy = recording("dup-copy.wav", 20, words)
        V2AudioRepository.select(copy.id, true)
        startQueue()
        awaitEnded(runService(), copy.id)
        assertEquals(ProcessingJobManager.STATUS_REFUNDED, job(copy.id).status)
        assertEquals("This audio is already in your queue. No credits charged.", job(copy.id).errorMessage)
        // Still 50: neither the refused copy nor the still-pending first upload has been charged.
        assertEquals(50, TestBackend.server.credits(email))
        assertNull(copy.transcriptId)
    }

    @Test
    fun aFailedTranscriptionChargesNothingAndItsNotificationOffersRetry() {
        // No words: the recording has no speech for transcription to find.
        val silent = recording("silent.wav", 20, null)
        V2AudioRepository.select(silent.id, true)
        startQueue()
        val service = runService()
        awaitEnded(service, silent.id)

        assertEquals(ProcessingJobManager.STATUS_REFUNDED, job(silent.id).status)
        assertEquals("No clear speech was detected. No credits charged. Try a clearer recording.", job(silent.id).errorMessage)
        // The recording is marked failed even though the job status is refunded.
        assertEquals(V2AudioStatus.FAILED, silent.status)
        assertEquals(50, TestBackend.server.credits(email))
        assertNull(silent.transcriptId)

        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val failed = shadowOf(nm).allNotifications.first { shadowOf(it).contentTitle == "Processing failed" }
        // Only the ending is checked; the rest of the text depends on the failure.
        assertTrue(shadowOf(failed).contentText.toString().endsWith("Your credits were not charged."))
        val retry = shadowOf(failed.actions.first { it.title == "Retry" }.actionIntent).savedIntent
        assertEquals(ProcessingQueueV2Activity::class.java.name, retry.component!!.className)

        // Retry queues the job again and wakes the service.
        Robolectric.buildActivity(ProcessingQueueV2Activity::class.java, retry).setup()
        // Right after setup the job is recovering, not yet ended.
        assertEquals(ProcessingJobManager.STATUS_RECOVERING, job(silent.id).status)
        val again = shadowOf(app).nextStartedService
        assertEquals(TelnetiaProcessingService::class.java.name, again.component!!.className)
        // The retried job runs on a fresh service built from the Intent the screen just requested.
        awaitEnded(runService(again), silent.id)
        // The second failed attempt is not charged either.
        assertEquals(50, TestBackend.server.credits(email))
    }

    /**
     * From the launcher: a signed-in user with three recordings on the phone opens the inbox
     * from the main screen, confirms two and watches the queue finish them while the server charges
     * their cost; a notification's action opens the summary; the third, with too few credits left,
     * ends on the paywall and is not charged.
     */
    @Test
    fun fromTheLauncherConfirmedRecordingsAreChargedAndTooFewCreditsEndOnThePaywall() {
        MediaStoreStandIn.install()
        val words = "Agent: Hello Ravi, this is Priya from Acme about the pricing proposal.\nCustomer: Please send the quote by Friday."
        MediaStoreStandIn.put("Recordings/call-a.wav", Wav.bytes(20, words))
        MediaStoreStandIn.put("Recordings/call-b.wav", Wav.bytes(90, "Agent: Thanks for joining the demo.\nCustomer: The budget is approved for the pilot."))
        MediaStoreStandIn.put("Recordings/call-c.wav", Wav.bytes(45, "Agent: Following up on the invoice.\nCustomer: We paid it yesterday."))
        pastTheStart(app)

        val d = Device.launch()
        // The launcher opens on the main screen for a signed-in user past the start.
        assertEquals(MainV2Activity::class.java, d.activity!!.javaClass)
        d.tap("Audio inbox")
        // "All   3" is the inbox's tab text once all three recordings are listed.
        d.until("three rows") { d.texts.contains("All   3") }
        confirm(d, "call-a.wav", "call-b.wav")
        assertEquals(ProcessingQueueV2Activity::class.java, d.activity!!.javaClass)
        // Ids are taken once so the checks below follow the same two items.
        val done = listOf(item("call-a.wav").id, item("call-b.wav").id)
        d.until("both done on the queue screen") {
            val shown = d.texts
            // The name's last occurrence is used, and getOrNull returns null rather than throwing
            // when the name is the last text shown.
            done.all { id -> shown.getOrNull(shown.lastIndexOf(item(id).name) + 1) == "Done  •  tap to open the AI summary" }
        }
        done.forEach { assertEquals(ProcessingJobManager.STATUS_COMPLETED, job(it).status) }
        // 20 s: 1 + 1 for the summary; 90 s: 2 + 1.
        assertEquals(45, TestBackend.server.credits(email))

        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val ready = nm.allNotifications.first { shadowOf(it).contentTitle == "AI summary ready" }
        d.open(shadowOf(ready.actions.first { it.title == "View Summary" }.actionIntent).savedIntent)
        assertEquals(AiSummaryV2Activity::class.java, d.activity!!.javaClass)
        // Waits until the summary screen has loaded its topics.
        d.until("the summary") { d.texts.any { it.contains("Main topics:") } }

        // Set before call-c is confirmed: its 45 s cost exceeds 1 credit.
        TestBackend.server.setCredits(email, 1)
        // Backs out at most three times, stopping as soon as the inbox is on top.
        repeat(3) { if (d.activity !is ScannedAudioInboxV725Activity) d.back() }
        confirm(d, "call-c.wav")
        d.until("the paywall") { d.activity is PaywallV2Activity }
        assertEquals(1, TestBackend.server.credits(email))
        // Nothing was transcribed for call-c.
        assertNull(item("call-c.wav").transcriptId)
    }

    // ------------------------------------------------------------------ helpers

    private fun item(nameOrId: String) = V2AudioRepository.audioItems.first { it.name == nameOrId || it.id == nameOrId }

    /** In the inbox: selects the rows of [names], opens the confirm sheet and confirms. */
    private fun confirm(d: Device, vararg names: String) {
        // Every confirmation has to start on the inbox screen.
        assertEquals(ScannedAudioInboxV725Activity::class.java, d.activity!!.javaClass)
        names.forEach { d.tap(it) }
        // The process button and sheet button are tapped by their view id names, as the sheet's
        // buttons have no file names.
        d.tap("v2_review_process")
        d.tap("v2_sheet_process")
    }

    /** Lets the app's clock and background work run until [cond] holds (at most 20 s). */
    private fun Device.until(what: String, cond: () -> Boolean) = until(what, 20, cond)

    private fun startQueue(): ProcessingQueueV2Activity {
        val intent = Intent(app, ProcessingQueueV2Activity::class.java).putExtra("from_process", true)
        // Same launch the inbox makes, with from_process set, so the screen starts processing the
        // selection.
        return Robolectric.buildActivity(ProcessingQueueV2Activity::class.java, intent).setup().get()
    }

    /** Plays the system's part: the service the queue screen asked for is created and started. */
    private fun runService(started: Intent? = null): TelnetiaProcessingService {
        val intent = started ?: shadowOf(app).nextStartedService
        assertNotNull("the queue screen started no service", intent)
        assertEquals(TelnetiaProcessingService.ACTION_PROCESS_START, intent!!.action)
        // The system is played here: flags 0 and start id 1 for the single start.
        return Robolectric.buildService(TelnetiaProcessingService::class.java, intent).create().startCommand(0, 1).get()
    }

    /**
     * first() throws when the job manager holds no job with this id, so a job that was never
     * queued fails the test here.
     */
    private fun job(id: String) = ProcessingJobManager.state.value.jobs.first { it.id == id }

    /** Waits until the jobs have ended and the service, its queue done, has stopped itself. */
    private fun awaitEnded(service: TelnetiaProcessingService, vararg ids: String) {
        // The final statuses; recovering and any other status keep the wait going.
        val ended = setOf(ProcessingJobManager.STATUS_COMPLETED, ProcessingJobManager.STATUS_FAILED, ProcessingJobManager.STATUS_REFUNDED)
        // Wall-clock limit of 30 s for the jobs and the service to finish.
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end && !(ids.all { job(it).status in ended } && shadowOf(service).isStoppedBySelf)) {
            shadowOf(Looper.getMainLooper()).idle()
            // The pause gives the background work time to progress between looper pumps.
            Thread.sleep(50)
        }
        // On failure the message lists each job's status and error text.
        assertTrue(ids.joinToString { "${job(it).status} ${job(it).errorMessage}" }, ids.all { job(it).status in ended })
        assertTrue("the service did not stop", shadowOf(service).isStoppedBySelf)
        // One more pump delivers main-thread work posted as the service stopped.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Runs queued main-looper tasks while moving its clock forward by ms, so delayed posts fire.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Depth-first over the view tree, so the texts come in layout order; views that are not
     * TextViews add nothing.
     */
    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else listOfNotNull((v as? TextView)?.text?.toString())
}
