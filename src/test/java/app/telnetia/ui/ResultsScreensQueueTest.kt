package app.telnetia.ui

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import app.telnetia.TelnetiaApplication
import app.telnetia.testing.AudioLibrary
import app.telnetia.testing.AudioLibrary.recording
import app.telnetia.testing.Device
import app.telnetia.testing.TestBackend
import app.telnetia.testing.clearAppDatabase
import app.telnetia.ui.v2.AiSummaryV2Activity
import app.telnetia.ui.v2.AudioDetailV2Activity
import app.telnetia.ui.v2.MainV2Activity
import app.telnetia.ui.v2.ProcessingQueueV2Activity
import app.telnetia.ui.v2.ScannedAudioInboxV725Activity
import app.telnetia.ui.v2.TranscriptPlayerV2Activity
import app.telnetia.ui.v2.V2AudioItem
import app.telnetia.ui.v2.V2AudioStatus
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The result screens around the processing queue: the Home deck's AI summaries as the
 * history of processed calls, one call's AI summary, the inbox's transcript player
 * and the per-audio hub. The user signs up from the launcher and the calls are processed by
 * the app's own queue against the local server.
 */
@RunWith(RobolectricTestRunner::class)
class ResultsScreensQueueTest {

    private val first = "Agent: Hello Ravi, this is Priya from Acme about the warehouse pricing proposal for next quarter.\n" +
        "Customer: Please send the quote by Friday and we will decide on the order next week."
    private val second = "Agent: Thanks for joining the demo of our billing product and the reporting module today.\n" +
        "Customer: The budget is approved, we want to start the pilot next month with ten seats."

    private val app get() = RuntimeEnvironment.getApplication()
    /** The e-mail of the user [signedUp] made. */
    private var email = ""

    @Before
    fun clean() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_MEDIA_AUDIO)
        clearDatabase()
    }

    /** The database and the audio library are one per process: nothing stored here reaches other tests. */
    @After
    fun clearDatabase() {
        AudioLibrary.clear()
        clearAppDatabase(app)
    }

    private fun Device.open(cls: Class<*>, extras: Intent.() -> Unit = {}) {
        app.startActivity(Intent(app, cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).apply(extras))
        settle()
        assertEquals(cls, activity!!.javaClass)
    }

    private fun Device.shows(part: String) = texts.any { it.contains(part) }

    /** Lets the app's clock run (at most 10 s) until [done]. */
    private fun Device.until(steps: Int = 100, done: () -> Boolean) {
        repeat(steps) { if (done()) return; waitFor(100) }
    }

    /** A person closes the app's AI guide ("Later") when it pops up over the screen. */
    private fun Device.laterOnGuide() {
        until(10) { dialogs.isNotEmpty() }
        if (dialogs.any { d -> d.any { it.contains("Telnetia guide") } }) tap("Later")
    }

    /** A new user from the launcher: onboarding, consent, sign-up, then the main screen. */
    private fun signedUp(): Device {
        val d = Device.launch()
        d.tap("btn_continue")
        d.tap("agreeBtn")
        d.tap("signup_link")
        d.type("name_input", "Ana Lima")
        email = "queue.${UUID.randomUUID().toString().take(8)}@example.org"
        d.type("email_input", email)
        d.type("password_input", "secret123")
        d.tap("age_checkbox")
        d.tap("signup_button")
        repeat(100) { if (d.activity is MainV2Activity) return d; d.waitFor(100) }
        assertEquals(MainV2Activity::class.java, d.activity?.javaClass)
        return d
    }

    /** The inbox's own way: select the rows, confirm in the sheet, and let the queue finish them. */
    private fun Device.processInInbox(vararg items: V2AudioItem) {
        open(ScannedAudioInboxV725Activity::class.java) { putExtra("telnetia_start_scan", false) }
        items.forEach { tap(it.name) }
        tap("v2_review_process")
        tap("v2_sheet_process")
        assertEquals(ProcessingQueueV2Activity::class.java, activity!!.javaClass)
        awaitProcessed(*items)
    }

    /** A new user (see [signedUp]) with the first call, [done], processed in the inbox and the second, [pending], not. */
    private fun oneProcessedOnePending(done: String, pending: String): Triple<Device, V2AudioItem, V2AudioItem> {
        val d = signedUp()
        val items = Triple(d, recording(done, 20, first), recording(pending, 20, second))
        d.processInInbox(items.second)
        return items
    }

    private fun Device.awaitProcessed(vararg items: V2AudioItem) {
        repeat(150) { if (items.all { it.status == V2AudioStatus.COMPLETED && it.transcriptId != null }) return; waitFor(200) }
        assertTrue(screen() + items.map { "${it.name} ${it.status} ${it.lastError}" }, items.all { it.status == V2AudioStatus.COMPLETED })
    }

    @Test
    fun homeDeckListsTheProcessedCallsAndOpensEach() {
        val d = signedUp()
        val a = recording("monday-call.wav", 20, first)
        val b = recording("tuesday-call.wav", 30, second)
        d.processInInbox(a, b)
        d.back()
        d.back()
        assertEquals(MainV2Activity::class.java, d.activity!!.javaClass)

        d.tap("AI summaries")
        assertEquals(AiSummaryV2Activity::class.java, d.activity!!.javaClass)
        assertTrue(d.screen(), d.shows("2 calls · 2 summaries ready") && d.shows("OTHER CALLS"))
        val (newest, older) = if (d.texts.indexOf("monday-call.wav") < d.texts.indexOf("tuesday-call.wav")) a to b else b to a
        d.tap(older.name)
        assertEquals(AiSummaryV2Activity::class.java, d.activity!!.javaClass)
        val words = if (older === a) "send the quote by Friday" else "budget is approved"
        assertTrue(d.screen(), d.texts.first { it.endsWith(".wav") } == older.name && d.shows(words))
        assertTrue(d.screen(), d.shows(newest.name))
    }

    @Test
    fun inboxOpensThePlayerOnTheCallsWordsAndAPendingOneOnItsState() {
        val (d, _, pending) = oneProcessedOnePending("done-call.wav", "pending-call.wav")
        d.back()
        assertEquals(ScannedAudioInboxV725Activity::class.java, d.activity!!.javaClass)

        d.tap("v2_tab_processed")
        d.tap("›")
        assertEquals(TranscriptPlayerV2Activity::class.java, d.activity!!.javaClass)
        assertTrue(d.screen(), d.shows("done-call.wav") && d.shows("S2") && d.shows("Please send the quote by Friday"))
        assertFalse(d.shows("budget is approved"))
        d.back()

        d.tap("v2_tab_not_processed")
        d.tap("›")
        assertEquals(TranscriptPlayerV2Activity::class.java, d.activity!!.javaClass)
        assertTrue(d.screen(), d.shows("pending-call.wav") && d.shows("Transcript pending"))
        assertEquals(V2AudioStatus.NOT_PROCESSED, pending.status)
    }

    @Test
    fun summaryOfOneCallCopiesSharesAndSaysWhenNotReady() {
        val (d, a, pending) = oneProcessedOnePending("order-call.wav", "later-call.wav")
        d.until { d.texts.zipWithNext().any { (name, status) -> name == "order-call.wav" && status.startsWith("Done") } }
        // The queue also lists earlier jobs of this process: the call's own row is tapped.
        d.tap("order-call.wav")
        assertEquals(AiSummaryV2Activity::class.java, d.activity!!.javaClass)
        d.laterOnGuide()
        val stored = runBlocking { (app as TelnetiaApplication).database.transcripts().get(a.transcriptId!!) }!!
        assertTrue(d.screen(), d.shows("Summary ready") && d.shows(stored.summaryText!!.lineSequence().first().trim()) && d.texts.contains("Copy"))
        d.tap("Copy")
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip, clip.contains("Call: order-call.wav") && clip.contains("SUMMARY") && clip.contains("send the quote by Friday"))
        d.tap("Share")
        assertTrue(d.screen().contains("android.intent.action.CHOOSER"))
        d.tap("Regenerate")
        assertTrue(d.screen(), d.dialogs.any { it.contains("Generate the AI summary again?") })
        // Confirmed, the call is processed again: the server charges its cost (2) once more, and
        // the queue opens the new summary beside the first.
        val firstId = a.transcriptId
        d.tap("Confirm ·")
        assertEquals(ProcessingQueueV2Activity::class.java, d.activity!!.javaClass)
        d.until { a.transcriptId != firstId && d.texts.zipWithNext().any { (name, status) -> name == "order-call.wav" && status.startsWith("Done") } }
        assertEquals(46, TestBackend.server.credits(email))
        d.tap("order-call.wav")
        val again = runBlocking { (app as TelnetiaApplication).database.transcripts().get(a.transcriptId!!) }!!
        assertTrue(d.screen(), d.shows("2 calls · 2 summaries ready") && d.shows(again.summaryText!!.lineSequence().first().trim()))

        // A call not processed yet: from its (pending) transcript, the Summary tab shows the not-ready state.
        d.open(ScannedAudioInboxV725Activity::class.java) { putExtra("telnetia_start_scan", false) }
        d.tap("v2_tab_not_processed")
        d.tap("›")
        d.tap("v2_tab_summary")
        assertEquals(AiSummaryV2Activity::class.java, d.activity!!.javaClass)
        assertTrue(d.screen(), d.shows("later-call.wav") && d.shows("Transcript not ready"))
        assertFalse(d.shows("budget is approved"))
        assertEquals(V2AudioStatus.NOT_PROCESSED, pending.status)
    }

    @Test
    fun audioHubProcessesTheCallThenOpensItsTranscriptAndSummary() {
        val d = signedUp()
        val a = recording("hub-call.wav", 20, second)
        d.open(AudioDetailV2Activity::class.java) { putExtra(AudioDetailV2Activity.EXTRA_ID, a.id) }
        d.tap("v2_detail_action_transcript")
        assertTrue(d.toasts.last().contains("Process first"))
        assertEquals(AudioDetailV2Activity::class.java, d.activity!!.javaClass)

        d.tap("v2_detail_action_process")
        assertEquals(ProcessingQueueV2Activity::class.java, d.activity!!.javaClass)
        d.awaitProcessed(a)
        d.back()
        assertEquals(AudioDetailV2Activity::class.java, d.activity!!.javaClass)
        d.tap("v2_detail_action_transcript")
        assertEquals(TranscriptPlayerV2Activity::class.java, d.activity!!.javaClass)
        assertTrue(d.screen(), d.shows("budget is approved"))
        d.back()
        d.tap("v2_detail_action_summary")
        assertEquals(AiSummaryV2Activity::class.java, d.activity!!.javaClass)
        assertTrue(d.screen(), d.shows("hub-call.wav") && d.shows("Summary ready"))
    }
}
