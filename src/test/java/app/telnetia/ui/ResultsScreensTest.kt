/*
 * Tests the call-result screens on a Robolectric device against the test server. Each test signs
 * up a fresh user, uploads the two fixed transcripts, opens one screen by intent and checks what
 * it produces: visible text, clipboard, toasts, local rows, exported files, alarms or server
 * state. device ties the account to a launched Device by saving its session before any screen
 * opens. open and shows are the shared steps: open starts an activity, lets the device settle and
 * asserts that screen is on top; shows matches visible text by substring.
 */
package app.telnetia.ui

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Environment
import app.telnetia.R
import app.telnetia.TelnetiaApplication
import app.telnetia.auth.SessionManager
import app.telnetia.data.Transcript
import app.telnetia.testing.Device
import app.telnetia.testing.ServerCalls.http
import app.telnetia.testing.ServerCalls.signUp
import app.telnetia.testing.ServerCalls.upload
import app.telnetia.ui.components.ProbabilityGaugeView
import app.telnetia.ui.components.ScoreRingView
import app.telnetia.ui.util.CallModeChip
import app.telnetia.ui.v2.CustomerMemoryV2Activity
import app.telnetia.ui.v2.DealSignalRadarV2Activity
import app.telnetia.ui.v2.DealSummariesV2Activity
import app.telnetia.ui.v2.ExportCenterV2Activity
import app.telnetia.ui.v2.FollowUpStudioV2Activity
import app.telnetia.ui.v2.FollowupV2Activity
import app.telnetia.ui.v2.ProductIntelligenceV2Activity
import app.telnetia.ui.v2.ReminderSchedulerV2Activity
import app.telnetia.ui.v2.SpeakerSummariesV2Activity
import app.telnetia.ui.v2.V2AudioItem
import app.telnetia.ui.v2.V2AudioRepository
import app.telnetia.ui.v2.V2AudioStatus
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The result screens show the opened call's own words and figures, from the local server. */
@RunWith(RobolectricTestRunner::class)
class ResultsScreensTest {

    /**
     * Only this transcript mentions the brochure, so a screen that shows its words but none of
     * second's proves it read the call it was opened with.
     */
    private val first = "Agent: Hello, thanks for joining the call today.\nCustomer: We looked at the brochure last week."
    /**
     * The sales call. The budget, timeline, proposal and demo wording here is what the coach,
     * deal, follow-up and export checks search for, and its newlines split it into three speaker
     * turns.
     */
    private val second = "Agent: What budget did you approve for the pilot?\n" +
        "Customer: We are interested, the budget is approved and the timeline is urgent.\n" +
        "Agent: Great, I will send the proposal and schedule the demo tomorrow."

    /**
     * Holds the token for direct server calls and the uploaded call ids in upload order, so
     * calls[0] is first and calls[1] is second.
     */
    private class Account(val token: String, val calls: List<Long>)

    /** A signed-in user with two processed calls (the second is the sales call), the app at its launcher. */
    private fun device(tag: String): Pair<Device, Account> {
        val (token, userId) = signUp("results.$tag@example.org")
        /**
         * Both uploads finish before the device launches, so their ids exist by the time a screen
         * is opened with them.
         */
        val acc = Account(token, listOf(upload(token, "first-$tag.wav", first), upload(token, "second-$tag.wav", second)))
        val d = Device.launch()
        /**
         * Needs the launched device's application, so it runs after launch; every screen opened
         * later sees this signed-in user.
         */
        SessionManager.saveAuth(d.app, token, userId, "results.$tag@example.org", "Ana")
        return d to acc
    }

    private fun Device.open(cls: Class<*>, extras: Intent.() -> Unit = {}) {
        // NEW_TASK is needed because the start comes from the application context rather than an
        // activity; extras are applied to the intent before it is sent.
        app.startActivity(Intent(app, cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).apply(extras))
        settle()
        // Fails if any other screen, such as a redirect, ended up on top instead.
        assertEquals(cls, activity!!.javaClass)
    }

    /**
     * Substring match over all visible texts, so a phrase inside a longer line still counts.
     */
    private fun Device.shows(part: String) = texts.any { it.contains(part) }

    @Test
    fun transcriptDetailCopiesSharesAndDeletesOnlyLocalRows() {
        val (d, acc) = device("j26")
        // The source extra marks this as a server call, and for it the later delete tap ends in a
        // refusal toast.
        d.open(TranscriptDetailActivity::class.java) { putExtra("transcript_id", acc.calls[1]); putExtra("source", "server") }
        assertTrue(d.screen(), d.shows("send the proposal"))
        d.tap("btn_copy")
        val clip = (d.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertTrue(clip.getItemAt(0).text.contains("budget is approved"))
        d.tap("btn_share")
        assertTrue(d.screen().contains("android.intent.action.CHOOSER"))
        d.tap("btn_delete")
        assertTrue(d.toasts.last().contains("can't be deleted"))

        val db = (d.app as TelnetiaApplication).database.transcripts()
        // A row inserted directly into the local database; the id that insert returns opens it,
        // with no source extra.
        val id = runBlocking { db.insert(Transcript(sourcePath = "/x.wav", sourceName = "Local call", sourceType = "file", transcriptText = "A local call about delivery dates.")) }
        d.open(TranscriptDetailActivity::class.java) { putExtra("transcript_id", id) }
        assertTrue(d.shows("delivery dates"))
        d.tap("btn_delete")
        // The confirmation button labelled Delete; only after it must get return null for the row.
        d.tap("Delete")
        assertNull(runBlocking { db.get(id) })
    }

    @Test
    fun callTranscriptShowsSentencesAndSpeakerBalance() {
        val (d, acc) = device("j27")
        d.open(CallTranscriptV2Activity::class.java) { putExtra("call_id", acc.calls[0]) }
        assertTrue(d.screen(), d.shows("brochure last week"))
        // The absence of the second call's words shows the screen did not mix in the other call.
        assertFalse(d.shows("send the proposal"))
        d.tap("tabSpeakers")
        // first has two speakers, Agent and Customer, so the balance tab must list a Speaker 2.
        assertTrue(d.screen(), d.shows("Speaker balance") && d.shows("Speaker 2"))
    }

    @Test
    fun coachScoresTheCall() {
        val (d, acc) = device("j30")
        d.open(AICoachActivity::class.java) { putExtra("call_id", acc.calls[1]) }
        val ring = d.activity!!.findViewById<ScoreRingView>(R.id.scoreRing)
        // The ring's description reads "Score N". Stripping the prefix leaves N, which must exceed
        // 50 for this call, and toInt throws if the text has any other form.
        assertTrue(ring.contentDescription.toString(), ring.contentDescription.toString().removePrefix("Score ").toInt() > 50)
        assertTrue(d.screen(), d.shows("wpm"))
    }

    @Test
    fun dealSummariesGaugeAndV2Tabs() {
        val (d, acc) = device("j31")
        d.open(DealSummariesActivity::class.java) { putExtra("call_id", acc.calls[1]) }
        val gauge = d.activity!!.findViewById<ProbabilityGaugeView>(R.id.probGauge)
        // A description ending in " 0%" fails the check, so the gauge must show a nonzero
        // percentage for the second call.
        assertTrue(gauge.contentDescription.toString(), d.shows("Win probability") && !gauge.contentDescription.endsWith(" 0%"))

        // The V2 screen reads the current call of the audio library; a call not processed yet shows the not-ready state.
        V2AudioRepository.audioItems.clear()
        // Added without a transcript, this single entry is the not-ready case the V2 screen must
        // report.
        V2AudioRepository.audioItems.add(V2AudioItem("a1", "pending.wav", "/p", "now", "0:30", 30, "1 MB", 1))
        d.open(DealSummariesV2Activity::class.java)
        assertTrue(d.screen(), d.shows("no transcript yet"))
        // The same entry is changed in place and the screen reopened, turning it into a processed
        // call. The newlines become spaces, and the bulleted step is what the Next steps tab must
        // show.
        V2AudioRepository.audioItems[0].apply {
            status = V2AudioStatus.COMPLETED
            transcriptText = second.replace("\n", " ")
            nextStepsText = "• I will send the proposal"
        }
        d.open(DealSummariesV2Activity::class.java)
        assertTrue(d.screen(), d.shows("Win likelihood"))
        d.tap("Next steps")
        assertTrue(d.screen(), d.shows("I will send the proposal"))
        d.tap("Draft follow-up")
        // Draft follow-up must open the follow-up screen, and its WhatsApp draft then carries the
        // transcript's demo wording.
        assertEquals(FollowupV2Activity::class.java, d.activity!!.javaClass)
        d.tap("WhatsApp")
        assertTrue(d.screen(), d.shows("schedule the demo"))
    }

    @Test
    fun dealRadarScoresTheTranscript() {
        val (d, _) = device("j32")
        d.open(DealSignalRadarV2Activity::class.java) { putExtra("extra_transcript", second); putExtra("extra_call_name", "Pilot call") }
        // The transcript arrives as an extra with no server id; Proposal and 95% are the values
        // the radar must show for second.
        assertTrue(d.screen(), d.shows("Pilot call") && d.shows("Proposal") && d.shows("95%"))
    }

    @Test
    fun followUpDraftsFromTheCall() {
        val (d, acc) = device("j33")
        d.open(FollowUpStudioV2Activity::class.java) { putExtra("extra_transcript", second); putExtra("extra_call_name", "Pilot call") }
        d.tap("v2_tab_note")
        // The note tab's header reuses the call name extra, as "CALL: Pilot call".
        assertTrue(d.screen(), d.shows("CALL: Pilot call") && d.shows("Demo or trial mentioned"))

        // The same call by server id: the auto follow-up screen shows its text, and Copy must put
        // a draft containing "Next steps" on the clipboard.
        d.open(AutoFollowUpActivity::class.java) { putExtra("call_id", acc.calls[1]) }
        assertTrue(d.screen(), d.shows("budget did you approve"))
        d.tap("btnCopy")
        val clip = (d.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertTrue(clip.getItemAt(0).text.contains("Next steps"))
    }

    @Test
    fun speakerSummariesListTheSpeakers() {
        val (d, acc) = device("j34")
        d.open(SpeakerSummariesActivity::class.java) { putExtra("call_id", acc.calls[1]) }
        assertTrue(d.screen(), d.shows("Speaker 2") && d.shows("turns"))
        V2AudioRepository.audioItems.clear()
        // speakerText set directly on the entry is what the V2 screen must show as it stands.
        V2AudioRepository.audioItems.add(V2AudioItem("a1", "pilot.wav", "/p", "now", "0:30", 30, "1 MB", 1, speakerText = "Agent leads the talk"))
        d.open(SpeakerSummariesV2Activity::class.java)
        assertTrue(d.screen(), d.shows("Agent leads the talk"))
    }

    @Test
    fun customerMemoryListsTheCalls() {
        val (d, _) = device("j36")
        d.open(CustomerMemoryV2Activity::class.java)
        assertTrue(d.screen(), d.shows("Last call:"))
    }

    @Test
    fun productPricingAdvice() {
        val (d, _) = device("j37")
        d.open(ProductIntelligenceV2Activity::class.java)
        d.type("Seller cost (₹)", "80")
        d.type("Listed price (₹)", "100")
        d.tap("Compute deal advice")
        // Cost 80 and price 100 give a 20% margin, (100 − 80) / 100. The band ₹85 – ₹115 spans 15
        // either side of the listed 100, and ₹84 must also appear.
        assertTrue(d.screen(), d.shows("20%") && d.shows("₹84") && d.shows("Market band: ₹85 – ₹115"))
    }

    @Test
    fun reminderAlarmPostsItsNotification() {
        val (d, _) = device("j38")
        d.open(ReminderSchedulerV2Activity::class.java)
        d.tap("Add reminder")
        d.type("What's the reminder?", "Call Priya about the pilot")
        d.tap("Next")
        d.tap("OK") // date
        d.tap("OK") // time
        assertTrue(d.screen(), d.shows("Call Priya about the pilot"))
        // Robolectric records scheduled alarms rather than firing them, so the test sends the
        // alarm's PendingIntent by hand and settles to run what it triggers.
        val alarm = shadowOf(d.app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm
        assertNotNull(alarm)
        alarm!!.operation!!.send()
        d.settle()
        val posted = shadowOf(d.app.getSystemService(NotificationManager::class.java)).allNotifications
        // "android.title" is the standard extras key for a notification's title.
        assertTrue(posted.any { it.extras.getString("android.title") == "Call Priya about the pilot" })
    }

    @Test
    fun exportsTxtAndCsvOfTheCall() {
        val (d, acc) = device("j39")
        d.open(ExportCenterV2Activity::class.java)
        // The export list names each job by its server id, here the second call's.
        assertTrue(d.screen(), d.shows("Job #${acc.calls[1]}"))
        d.tap("TXT")
        d.tap("CSV")
        // Both exports land in the app's external Downloads folder, named after the job id, e.g.
        // telnetia-job-<id>.txt and .csv.
        val dir = d.app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        assertTrue(File(dir, "telnetia-job-${acc.calls[1]}.txt").readText().contains("budget is approved"))
        assertTrue(File(dir, "telnetia-job-${acc.calls[1]}.csv").readText().contains("budget is approved"))
    }

    @Test
    fun callModeOverrideReachesTheServer() {
        val (d, acc) = device("j45")
        d.open(ProductIntelligenceV2Activity::class.java)
        var changed: String? = null
        // The picker is called directly with the first call's id as a string, and the callback
        // records the chosen mode.
        CallModeChip.showPicker(d.activity!!, acc.calls[0].toString()) { changed = it }
        d.settle()
        d.tap("Negotiation")
        assertEquals("negotiation", changed)
        // A direct GET on the job shows the choice was stored on the server, not only passed to
        // the callback.
        assertEquals("negotiation", JSONObject(http("GET", "/api/mobile/jobs/${acc.calls[0]}", acc.token)).getString("call_mode"))
    }
}
