/*
 * Drives each older home screen on a Robolectric device against the local test backend and checks
 * that what it shows matches what the server computed. Every test starts from device(), which
 * signs a new user up on the server, uploads one call from the shared script, launches the app,
 * starts a test WorkManager and saves the session, so each screen finds a token and a call to
 * show. The Device helpers open an activity by explicit intent and settle, then tap, poll and
 * assert. The dashboard and legacy home tests end by saving a rejected token to check the
 * signed-out path.
 */
package app.telnetia.ui

import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.webkit.WebView
import app.telnetia.R
import app.telnetia.TelnetiaApplication
import app.telnetia.auth.SessionManager
import app.telnetia.data.Transcript
import app.telnetia.testing.Device
import app.telnetia.testing.ServerCalls.http
import app.telnetia.testing.ServerCalls.signUp
import app.telnetia.testing.ServerCalls.upload
import app.telnetia.testing.TestBackend
import app.telnetia.util.NotificationHelper
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The older screens: dashboard, legacy home, home V2 with its daily brief,
 * the web-app shell and transcript search, each showing what the local server computed.
 * Dashboard, legacy home and home V2 have no caller in the code, so they are opened by their plain intent.
 */
@RunWith(RobolectricTestRunner::class)
class OlderHomeScreensTest {

    /**
     * The call script uploaded for each account; the phrase assertions, such as "send the
     * proposal" in the search test, rely on its lines.
     */
    private val words = "Agent: What budget did you approve for the pilot?\n" +
        "Customer: We are interested, the budget is approved and the timeline is urgent.\n" +
        "Agent: Great, I will send the proposal and schedule the demo tomorrow."

    /**
     * What device() made on the server: call holds the id that upload returned, which the screens
     * pass on in the call_id extra.
     */
    private class Account(val email: String, val token: String, val call: Long)

    /** A signed-in user with one processed call, the app at its launcher. */
    private fun device(tag: String): Pair<Device, Account> {
        /**
         * The tag keeps each test's e-mail distinct, so each test signs up its own account.
         */
        val email = "older.$tag@example.org"
        val (token, userId) = signUp(email)
        /**
         * The call is uploaded before the app launches, so the screens' first server fetch can
         * already see it.
         */
        val acc = Account(email, token, upload(token, "pilot-$tag.wav", words))
        val d = Device.launch()
        // On a device androidx.startup's provider starts WorkManager (home V2 schedules its reminders).
        WorkManagerTestInitHelper.initializeTestWorkManager(d.app)
        /**
         * Saving the session after launch puts the server's token in the app, as a sign-in would;
         * the name "Ana" is what the dashboard test looks for.
         */
        SessionManager.saveAuth(d.app, token, userId, email, "Ana")
        return d to acc
    }

    private fun Device.open(cls: Class<*>) {
        // NEW_TASK is needed because the intent is started from the application context, not from
        // an activity.
        app.startActivity(Intent(app, cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        settle()
    }

    /**
     * Matches by substring, so a label that only contains [part], such as a row title with more
     * text, counts as shown.
     */
    private fun Device.shows(part: String) = texts.any { it.contains(part) }

    /** Polls while Room's own executor answers a LiveData query. */
    private fun Device.until(what: String, cond: () -> Boolean) {
        // At most 50 polls of 100 ms, about 5 s of app clock, returning as soon as cond holds.
        repeat(50) { if (cond()) return; waitFor(100) }
        // On timeout the message carries the screen dump, so a failure shows what was on screen
        // instead.
        throw AssertionError("timed out: $what\n" + screen())
    }

    /** Tapping [row] opens [cls] on the account's call. */
    private fun Device.opensTheCall(row: String, cls: Class<*>, acc: Account) {
        // Tapping the row must leave [cls] on top, and its call_id extra must equal the uploaded
        // call's id; the -1 default makes a missing extra fail.
        tap(row)
        assertEquals(cls, activity!!.javaClass)
        assertEquals(acc.call, activity!!.intent.getLongExtra("call_id", -1))
    }

    /** The server refuses the saved token: [cls] signs the user out and shows [says]. */
    private fun Device.signsOutOnARejectedToken(cls: Class<*>, acc: Account, says: String) {
        // The token is one the server never issued, so the screen's first authenticated request is
        // refused.
        SessionManager.saveAuth(app, "expired-token", 1, acc.email, "Ana")
        open(cls)
        assertTrue(screen(), shows(says))
        // The screen must also clear the stored session, not only show the message.
        assertFalse(SessionManager.isLoggedIn(app))
    }

    @Test
    fun dashboardShowsTheWeeksCallsFromTheServer() {
        val (d, acc) = device("j40")
        d.open(DashboardActivity::class.java)
        assertTrue(d.screen(), d.shows("Ana"))
        // The total is read from its view by id, because a bare "1" could match other labels on
        // screen.
        assertEquals("1", d.activity!!.findViewById<android.widget.TextView>(R.id.text_total_calls).text.toString())
        // The account's only call falls in the current week and none in the week before, so the
        // comparison line reads a 100% rise.
        assertTrue(d.screen(), d.shows("\u2191 100% vs last 7 days"))
        d.opensTheCall("pilot-j40", CallTranscriptV2Activity::class.java, acc)

        // A rejected session: signed out, the screen says so.
        d.signsOutOnARejectedToken(DashboardActivity::class.java, acc, "Session expired")
    }

    @Test
    fun legacyHomeShowsBalanceTodayAndRecentCalls() {
        val (d, acc) = device("j41")
        // Credits are set on the server before the screen opens, so the balance it fetches is 12.
        TestBackend.server.setCredits(acc.email, 12)
        d.open(HomeActivity::class.java)
        assertEquals(HomeActivity::class.java, d.activity!!.javaClass)
        assertTrue(d.screen(), d.shows("BASIC tier"))
        assertEquals("12", d.activity!!.findViewById<android.widget.TextView>(R.id.tv_balance).text.toString())
        assertTrue(d.screen(), d.shows("1 transcripts"))
        // At a balance of 12 the low-credits banner must be visible.
        assertEquals(View.VISIBLE, d.activity!!.findViewById<View>(R.id.banner_low_credits).visibility)
        d.tap("History")
        assertEquals(HistoryActivity::class.java, d.activity!!.javaClass)
        d.back()
        // The row text has an emoji before the .wav name; on this screen the row opens
        // SummariesActivity, not the dashboard's transcript screen.
        d.opensTheCall("\uD83C\uDFAF pilot-j41.wav", SummariesActivity::class.java, acc)

        // The server refuses the token: signed out, the logged-out state.
        d.signsOutOnARejectedToken(HomeActivity::class.java, acc, "Sign in to view balance")
    }

    @Test
    fun homeV2OpensTodaysBriefThenItsTabs() {
        val (d, acc) = device("j42")
        // The flag is written before home V2 opens, so it is there when the screen starts; home V2
        // then lands on today's brief, as the next assertion checks.
        d.app.getSharedPreferences("telnetia_cultural", 0).edit().putBoolean("setup_done", true).commit()
        d.open(HomeV2Activity::class.java)
        assertEquals(DailyBriefActivity::class.java, d.activity!!.javaClass)
        assertTrue(d.screen(), d.shows("1 calls in the last 7 days"))
        assertTrue(d.screen(), d.shows("pilot-j42"))
        d.tap("Enter")
        assertEquals(HomeV2Activity::class.java, d.activity!!.javaClass)
        d.tap("tabProfile")
        d.waitFor(500)
        // The balance is read from the server, so the profile tab must show the same number,
        // whatever the upload charged.
        val balance = TestBackend.server.credits(acc.email)
        d.until("wallet balance") { d.shows("$balance credits") }
        d.tap("rowHistory")
        d.waitFor(200)
        assertEquals(HistoryActivity::class.java, d.activity!!.javaClass)

        // Signed out, the brief has no numbers to show.
        SessionManager.signOut(d.app)
        // With the session cleared the brief has no token to fetch with, so it shows its
        // load-error text.
        d.open(DailyBriefActivity::class.java)
        assertTrue(d.screen(), d.shows("Today's numbers could not be loaded."))
    }

    @Test
    fun webShellOpensFromTheWatcherNotificationAtThePacksPage() {
        val (d, _) = device("j43")
        (d.app as TelnetiaApplication).prefs.onboardingComplete = true
        // The no-credits notification is only built, not posted; its content PendingIntent's saved
        // intent is started as a tap on it would.
        val pending = NotificationHelper.watcherNoCredits(d.app).contentIntent
        d.app.startActivity(shadowOf(pending).savedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        d.settle()
        assertEquals(MainActivity::class.java, d.activity!!.javaClass)
        val url = shadowOf(d.activity!!.findViewById<WebView>(R.id.webview)).lastLoadedUrl
        // The notification sends the web shell to the packs page on the local server's host.
        assertEquals(TestBackend.server.baseUrl() + "/packs", url)
        // The server must also serve that page with credits on it, so the shell was sent to a real
        // page.
        assertTrue(http("GET", "/packs", null).contains("credits"))

        // A deeplink that would leave the web app's host falls back to its start page.
        d.app.startActivity(Intent(d.app, MainActivity::class.java).putExtra("deeplink", "@elsewhere.example/x")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        d.settle()
        // The shell loads its start page, the base URL plus a slash, rather than any address built
        // from the deeplink.
        assertEquals(TestBackend.server.baseUrl() + "/", shadowOf(d.activity!!.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        // Clears the notifications this flow may have left on the device.
        d.app.getSystemService(NotificationManager::class.java).cancelAll()
    }

    @Test
    fun searchFromTheHomeTabFindsTheServersTranscript() {
        val (d, acc) = device("j44")
        // The transcript is read from the server first, so the local row carries exactly the
        // server's name and text.
        val t = JSONObject(http("GET", "/api/mobile/transcript/${acc.call}", acc.token))
        // runBlocking waits for the insert, so the row is in the database before search runs.
        runBlocking {
            (d.app as TelnetiaApplication).database.transcripts().insert(Transcript(serverId = acc.call, sourcePath = "/x/pilot-j44.wav",
                sourceName = t.getString("name"), sourceType = "file", transcriptText = t.getString("transcript_text")))
        }
        d.open(HomeV2Activity::class.java)
        d.answerPermissions(true) // home V2 asks for notifications
        d.tap("tabSearch")
        d.waitFor(300)
        assertEquals(SearchActivity::class.java, d.activity!!.javaClass)
        // "proposal" appears in the script's last line, so the search should match this call.
        d.type("v2_search_input", "proposal")
        // Both the file name and the matched phrase must show before the result counts as found.
        d.until("a result") { d.shows("pilot-j44.wav") && d.shows("send the proposal") }
        d.tap("pilot-j44.wav")
        assertEquals(TranscriptDetailActivity::class.java, d.activity!!.javaClass)
        d.back()
        // A query that matches nothing checks the empty state, which quotes the query back.
        d.type("v2_search_input", "zzqx")
        d.until("no result") { d.shows("No transcripts match \"zzqx\".") }
    }
}
