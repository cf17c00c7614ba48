/*
 * Walks each older screen from the point the app offers it, with input built for it, and checks
 * both the screen and what the local server stored or computed. Most tests start from signedIn(),
 * which creates a server account, launches the app and saves the session, optionally uploading
 * calls first; open() starts an activity from the application context and asserts it is on top.
 * Recordings are WAV files written to a temporary folder and fed to the app through mic or pick.
 * until() lets the app's clock run while requests reach the server and come back.
 */
package app.telnetia.ui

import android.content.Intent
import android.webkit.WebView
import app.telnetia.R
import app.telnetia.auth.SessionManager
import app.telnetia.personal.PersonalInsightsActivity
import app.telnetia.personal.PersonalProfileActivity
import app.telnetia.testing.Device
import app.telnetia.testing.ServerCalls.http
import app.telnetia.testing.ServerCalls.signUp
import app.telnetia.testing.ServerCalls.upload
import app.telnetia.testing.TestBackend
import app.telnetia.testing.Wav
import app.telnetia.ui.v2.MainV2Activity
import java.io.File
import java.io.RandomAccessFile
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The older screens (record, pick a file, call analysis and its share card, cultural and personal
 * coaching, password reset), each from where the app offers it, on input made for it, showing what the
 * local server computed.
 */
@RunWith(RobolectricTestRunner::class)
class OlderScreensTest {

    /**
     * A fresh folder for host files in each test; the rule deletes it after the test.
     */
    @get:Rule val host = TemporaryFolder()

    /**
     * The default words of each recording; its phrases are what the transcript and analysis
     * assertions look for.
     */
    private val words = "Agent: What budget did you approve for the pilot?\n" +
        "Customer: We are interested, the budget is approved and the timeline is urgent.\n" +
        "Agent: Great, I will send the proposal and schedule the demo tomorrow."

    private class User(val d: Device, val email: String, val token: String, val id: Long)

    /** A new user signed in on a fresh install (the app at its launcher). */
    private fun signedIn(tag: String, calls: Int = 0): User {
        /**
         * The tag keeps e-mails distinct between tests, so each test signs up its own account.
         */
        val email = "older.$tag@example.org"
        val (token, id) = signUp(email)
        val u = User(Device.launch(), email, token, id)
        SessionManager.saveAuth(u.d.app, u.token, u.id, email, "Ana")
        /**
         * Each uploaded call gets its own last line, so with calls = 2 the server holds two
         * different calls, which the insights test counts.
         */
        repeat(calls) { upload(u.token, "$tag-$it.wav", words + "\nCustomer: call $it") }
        return u
    }

    private fun Device.open(cls: Class<*>, extras: Intent.() -> Unit = {}) {
        // extras runs on the intent after the flag is added, so a test can add a mode or a call
        // id.
        app.startActivity(Intent(app, cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).apply(extras))
        settle()
        // Asserting the class at once fails fast if the started screen sent the user somewhere
        // else.
        assertEquals(cls, activity!!.javaClass)
    }

    private fun Device.shows(part: String) = texts.any { it.contains(part) }

    /** Lets the clock run (at most 20 s) until [cond] holds. */
    private fun Device.until(cond: Device.() -> Boolean) {
        // 200 polls of 100 ms make the 20 s limit; the final assert runs cond once more and fails
        // with the screen dump.
        repeat(200) { if (cond()) return; waitFor(100) }
        assertTrue(screen(), cond())
    }

    /** A host file: a WAV whose words the server reads from its ICMT comment. */
    private fun recording(name: String, text: String = words): File = host.newFile(name).apply { writeBytes(Wav.bytes(20, text)) }

    @Test
    fun forgotPasswordOpensTheServersResetPage() {
        val d = Device.launch()
        // From the launcher the user passes onboarding and the consent screen to reach sign-in.
        d.tap("btn_continue")
        d.tap("agreeBtn")
        assertEquals(LoginActivity::class.java, d.activity!!.javaClass)
        d.tap("forgot_password")
        assertEquals(WebViewActivity::class.java, d.activity!!.javaClass)
        // Robolectric's shadow records the last URL given to the WebView, so the test reads where
        // it was sent without loading anything.
        val url = shadowOf(d.activity!!.findViewById<WebView>(R.id.webview)).lastLoadedUrl
        assertEquals(TestBackend.server.baseUrl() + "/forgot-password", url)
        // The server is asked separately, to check that the page at that path is the reset page.
        assertTrue(http("GET", "/forgot-password", null, null).contains("Reset password"))
    }

    @Test
    fun culturalSetupSavesTheChosenProfileOnTheServer() {
        val u = signedIn("j12")
        u.d.open(CulturalSetupActivity::class.java)
        // Each tap picks an option by its label: the region, then the sales style, then the
        // coaching tone, one per step.
        u.d.tap("UAE / Gulf")
        u.d.tap("cultBtnNext")
        assertTrue(u.d.shows("Step 2 of 3"))
        u.d.tap("Value-first")
        u.d.tap("cultBtnNext")
        u.d.tap("Direct — tell me")
        u.d.tap("Save & Continue")
        // Saving returns the user to the main V2 screen; polling waits for the server round trip.
        u.d.until { activity is MainV2Activity }
        val p = JSONObject(http("GET", "/api/mobile/cultural-profile/${u.id}", null, null)).getJSONObject("profile")
        // The chosen labels map to the server's codes: UAE / Gulf to uae, Value-first to value,
        // Direct to direct.
        assertEquals("uae", p.getString("primary_region"))
        assertEquals("value", p.getString("sales_style"))
        assertEquals("direct", p.getString("coaching_tone"))
        // The region is also kept on the device, in the same preferences file that home V2 reads.
        assertEquals("uae", u.d.app.getSharedPreferences("telnetia_cultural", 0).getString("region", null))
    }

    @Test
    fun personalProfileIsSavedAndInsightsComeFromTheUsersCalls() {
        // A launch with no saved session: loading the profile fails and the screen says so in a
        // toast.
        val out = Device.launch()
        out.open(PersonalProfileActivity::class.java)
        assertTrue(out.toasts.contains("Load: Not signed in"))

        val u = signedIn("j13", calls = 2)
        u.d.open(PersonalProfileActivity::class.java)
        // The profession has spaces around it and the modes list an empty entry between commas.
        u.d.type("etProfession", " Insurance sales ")
        u.d.type("etModes", "sales, ,support")
        u.d.tap("rbAnalytical")
        u.d.tap("btnSave")
        u.d.until { toasts.contains("Saved") }
        val saved = JSONObject(http("GET", "/api/mobile/personal/profile", u.token, null))
        // The server's copy comes back trimmed.
        assertEquals("Insurance sales", saved.getString("profession"))
        assertEquals("analytical", saved.getString("coaching_style"))
        // Three comma-separated entries with one blank leave two modes, so the blank one is
        // dropped.
        assertEquals(2, saved.getJSONArray("preferred_modes").length())

        u.d.tap("btnInsights")
        // With two uploaded calls the insights screen must report a total of 2.
        u.d.until { activity is PersonalInsightsActivity && shows("Total calls: 2") }
        val ins = JSONObject(http("GET", "/api/mobile/personal/insights", u.token, null))
        // The coaching hint is fetched from the server, so the screen must show that same text,
        // whatever it says.
        assertTrue(u.d.screen(), u.d.shows(ins.getString("coach_hint")))
    }

    @Test
    fun recordACallAndGetItsTranscript() {
        val u = signedIn("j14")
        u.d.open(RecordActivity::class.java)
        // The first tap asks for the microphone permission; granting it starts the recording.
        u.d.tap("btn_record")
        u.d.answerPermissions(true)
        assertTrue(u.d.screen(), u.d.shows("Recording ("))
        u.d.tap("btn_record") // stopped before the microphone heard anything
        assertTrue(u.d.toasts.last().startsWith("Recording was too short"))

        u.d.tap("btn_record")
        // mic feeds the WAV to the app as microphone input; its ICMT words are what the server
        // transcribes.
        u.d.mic(recording("j14.wav"))
        u.d.rotate() // the recording goes on while the phone turns
        u.d.tap("btn_record")
        // waitFor runs the app clock after the stop, before polling for the transcript screen.
        u.d.waitFor(1600)
        u.d.until { activity is CallTranscriptV2Activity && shows("send the proposal") }
        // The call id comes from the extra the transcript screen was opened with; the server is
        // then asked for that transcript directly.
        val id = u.d.activity!!.intent.getLongExtra("call_id", 0)
        assertTrue(JSONObject(http("GET", "/api/mobile/transcript/$id", u.token, null)).toString().contains("send the proposal"))
    }

    @Test
    fun pickAnAudioFileAndGetItsTranscript() {
        val u = signedIn("j15")
        // The mode extra opens the record screen in its file-picking mode.
        u.d.open(RecordActivity::class.java) { putExtra("mode", "upload") }
        // setLength makes a 51 MB file without writing its data, one MB over the 50 MB limit the
        // toast names.
        val tooLarge = host.newFile("long-call.wav").apply { RandomAccessFile(this, "rw").use { it.setLength(51L * 1024 * 1024) } }
        u.d.tap("Choose audio file")
        u.d.pick(tooLarge)
        assertTrue(u.d.toasts.last().startsWith("Max 50 MB per file"))

        u.d.tap("Choose audio file")
        // A different script for this file, so the transcript assertion cannot pass on words from
        // another test.
        u.d.pick(recording("j15.wav", "Customer: The price is too high for us.\nAgent: I can offer a discount on the annual plan."))
        u.d.waitFor(1600)
        u.d.until { activity is CallTranscriptV2Activity && shows("discount on the annual plan") }
    }

    /** Call analysis from the upload screen to the insights screen; returns the call id shown. */
    private fun User.analyse(name: String): Long {
        d.open(CallUploadActivity::class.java)
        d.tap("btn_pick_audio")
        d.pick(recording(name))
        // Analysis counts as done once the summaries screen shows a confidence figure.
        d.until { activity is SummariesActivity && shows("% confidence") }
        return d.activity!!.intent.getLongExtra("call_id", 0)
    }

    @Test
    fun uploadACallForCallAnalysis() {
        val poor = signedIn("j16.poor")
        // With zero credits the pick is refused and the screen shows an out-of-credits toast.
        TestBackend.server.setCredits(poor.email, 0)
        poor.d.open(CallUploadActivity::class.java)
        poor.d.tap("btn_pick_audio")
        poor.d.pick(recording("j16-poor.wav"))
        assertTrue(poor.d.toasts.contains("Out of credits — top up to continue"))

        val u = signedIn("j16")
        val id = u.analyse("j16.wav")
        // The server's result for the same call is the reference: the screen must show its
        // probability as N%, its intent and its first summary line after a bullet.
        val ins = JSONObject(http("GET", "/api/call/result/$id", u.token, null)).getJSONObject("insights")
        assertTrue(u.d.texts.contains("${ins.getInt("success_probability")}%"))
        assertTrue(u.d.shows(ins.getString("intent")))
        assertTrue(u.d.shows("• " + ins.getJSONArray("summary").getString(0)))
    }

    @Test
    fun callInsightsAreSharedAsAnImageCard() {
        // Another user's call, opened by this user: the server answers 404, the screen toasts the
        // error and closes.
        val other = signedIn("j17.other")
        val foreign = upload(other.token, "j17-other.wav", words)
        val u = signedIn("j17")
        u.d.app.startActivity(Intent(u.d.app, SummariesActivity::class.java).putExtra("call_id", foreign).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        u.d.settle()
        u.d.until { activity !is SummariesActivity }
        assertTrue(u.d.toasts.last().startsWith("Could not load insights (404)"))

        val id = u.analyse("j17.wav")
        u.d.tap("btn_share")
        u.d.screen().let { assertTrue(it, it.contains("act=android.intent.action.CHOOSER")) }
        // The share card is written to the cache directory under the call id; it must be non-empty
        // and decode to a bitmap 1080 pixels wide.
        val card = File(u.d.app.cacheDir, "telnetia_share_$id.png")
        assertTrue(card.length() > 0)
        val bmp = android.graphics.BitmapFactory.decodeFile(card.path)
        assertEquals(1080, bmp.width)
    }

    @Test
    fun settingsSwitchesTheWatcherAndTheSummary() {
        val u = signedIn("j48")
        val prefs = (u.d.app as app.telnetia.TelnetiaApplication).prefs
        u.d.open(SettingsActivity::class.java)
        assertTrue(u.d.shows("Version 58.2.2"))
        u.d.tap("switch_watch") // on by default: off needs no permission
        assertTrue(!prefs.watcherEnabled)
        u.d.tap("switch_watch")
        // Turning the watcher on shows a dialog first; Allow leads to the permission request,
        // which is denied here.
        u.d.tap("Allow")
        u.d.answerPermissions(false)
        assertTrue(u.d.toasts.last().startsWith("Background monitoring needs"))
        // With the permission denied the watcher stays off.
        assertTrue(!prefs.watcherEnabled)

        u.d.tap("switch_watch")
        u.d.tap("Allow")
        u.d.answerPermissions(true)
        assertTrue(prefs.watcherEnabled)
        // Whatever the starting value, one tap must flip the summary setting.
        val summary = prefs.summaryEnabled
        u.d.tap("switch_summary")
        assertEquals(!summary, prefs.summaryEnabled)
        u.d.tap("btn_history")
        assertEquals(HistoryActivity::class.java, u.d.activity!!.javaClass)
    }
}
