package app.telnetia.ui.v2

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.telnetia.R
import app.telnetia.auth.SessionManager
import app.telnetia.testing.Device
import app.telnetia.testing.TestBackend
import app.telnetia.testing.resetWallet
import app.telnetia.ui.ConsentActivity
import app.telnetia.ui.LoginActivity
import app.telnetia.ui.OnboardingActivity
import app.telnetia.ui.SignupActivity
import app.telnetia.util.TelnetiaDomain
import java.io.File
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The main screen's tabs and the account actions on its profile tab, from the launcher with a
 * user signed up on the replacement server: sign out, the profile, account management,
 * the credit balance, the update check.
 */
@RunWith(RobolectricTestRunner::class)
class MainScreenAccountTest {

    private lateinit var email: String

    /**
     * The wallet stream and store are process singletons: a stream left open by an earlier test
     * would still carry that test's account, so each test starts and ends without one.
     */
    @Before
    @After
    fun noWalletSession() {
        resetWallet()
    }

    /** First open → onboarding → consent → sign-up with e-mail → the main screen. */
    private fun signedIn(): Device = Device.launch().apply {
        email = "main-${UUID.randomUUID().toString().take(8)}@example.org"
        assertEquals(OnboardingActivity::class.java, activity!!.javaClass)
        tap("btn_continue")
        assertEquals(ConsentActivity::class.java, activity!!.javaClass)
        tap("agreeBtn")
        tap("signup_link")
        assertEquals(SignupActivity::class.java, activity!!.javaClass)
        type("name_input", "Ana Lima")
        type("email_input", email)
        type("password_input", "secret123")
        tap("age_checkbox")
        tap("signup_button")
        until { activity is MainV2Activity }
    }

    /** Lets the main looper and the background work run until [done] holds (at most 10 s). */
    private fun Device.until(done: Device.() -> Boolean) {
        repeat(100) { if (done()) return; waitFor(100) }
        assertTrue(screen(), done())
    }

    private val Device.tab get() = (activity as MainV2Activity).supportFragmentManager.findFragmentById(R.id.v2_nav_host)

    private fun Device.text(id: Int) = activity!!.findViewById<TextView>(id).text.toString()

    private fun Device.profile() {
        tap("v2_tab_profile")
        until { tab is ProfileV2Fragment }
    }

    /** Taps the open dialog's positive button; its listener runs from the main looper. */
    private fun confirmDialog() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Clicks [id] without the device following the start, and returns the intent the app started. */
    private fun Device.started(id: Int): Intent {
        activity!!.findViewById<View>(id).performClick()
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun tabsSwitchBetweenTheirFragmentsAndNavTabPicksOne() {
        val d = signedIn()
        assertTrue(d.tab is JourneyHomeV2Fragment)
        d.tap("v2_tab_calls")
        assertTrue(d.tab is CallsV2Fragment)
        assertTrue(d.texts.contains("Open full inbox"))
        d.profile()
        d.tap("v2_tab_home")
        assertTrue(d.tab is JourneyHomeV2Fragment)
        // A navigator's intent to the running screen picks its tab.
        d.app.startActivity(
            Intent(d.app, MainV2Activity::class.java).putExtra("nav_tab", "inbox")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
        )
        d.settle()
        assertTrue(d.tab is CallsV2Fragment)
    }

    @Test
    fun profileShowsTheServersNameEmailPlanAndBalance() {
        val d = signedIn()
        TestBackend.server.setCredits(email, 42)
        d.profile()
        d.until { text(R.id.sx_profile_email) == email && text(R.id.sx_credits_value) == "42" }
        assertEquals("Ana Lima", d.text(R.id.sx_profile_name))
        // The server's plan "basic" is the free plan.
        assertEquals("FREE PLAN", d.text(R.id.sx_credits_plan))
        assertTrue(d.texts.contains("Last sync: just now") || d.texts.contains("Last sync: pending…"))
    }

    @Test
    fun balanceFollowsTheServerAndTheAppAddsNone() {
        val d = signedIn()
        val start = TestBackend.server.credits(email)!!
        d.profile()
        d.until { text(R.id.sx_credits_value) == "$start" }
        // A change on the server reaches the open screen through the wallet stream.
        TestBackend.server.setCredits(email, 7)
        d.until { text(R.id.sx_credits_value) == "7" }
        d.tap("v2_tab_home")
        d.profile()
        d.until { text(R.id.sx_credits_value) == "7" }
        assertEquals(7, TestBackend.server.credits(email))
    }

    @Test
    fun clearsTheCacheAndOpensSupportLegalAndDeleteRequest() {
        val d = signedIn()
        d.profile()
        val cached = File(d.app.cacheDir, "thumb.bin").apply { writeText("x") }
        d.tap("sx_clear_cache")
        d.tap("button1")
        assertFalse(cached.exists())
        assertTrue(d.toasts.contains("Cache cleared."))

        val base = TelnetiaDomain.API_BASE_URL
        for ((id, url) in listOf(R.id.sx_sup_help to "$base/help", R.id.sx_sup_privacy to "$base/privacy", R.id.sx_sup_terms to "$base/terms")) {
            val i = d.started(id)
            assertEquals(Intent.ACTION_VIEW, i.action)
            assertEquals(url, i.dataString)
        }
        val mail = d.started(R.id.sx_sup_contact)
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:support@vendor.example", mail.dataString)

        d.tap("sx_delete_account")
        confirmDialog()
        assertEquals("mailto:delete@vendor.example", shadowOf(d.app).nextStartedActivity.dataString)
    }

    @Test
    fun updateCheckOffersANewerServerVersionAndOtherwiseSaysUpToDate() {
        val d = signedIn()
        d.profile()
        try {
            TestBackend.server.setLatestVersion(114, "58.3.0", false)
            d.tap("sx_account_check_updates")
            d.until { dialogs.any { it.contains("Telnetia update available") } }
            assertTrue(d.dialogs.last().any { it.contains("Version 58.3.0") })
            confirmDialog()
            val apk = shadowOf(d.app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, apk.action)
            assertTrue(apk.dataString!!.startsWith(TelnetiaDomain.API_BASE_URL))
            d.settle()

            TestBackend.server.setLatestVersion(113, "58.2.2", false)
            d.tap("sx_account_check_updates")
            d.until { toasts.contains("Telnetia is up to date.") }
        } finally {
            TestBackend.server.setLatestVersion(113, "58.2.2", false)
        }
    }

    @Test
    fun signOutReturnsToTheSignInScreen() {
        val d = signedIn()
        d.profile()
        d.tap("sx_account_signout")
        d.tap("button1")
        assertEquals(LoginActivity::class.java, d.activity!!.javaClass)
        assertFalse(SessionManager.isLoggedIn(d.app))
        // Back does not return to the signed-in screens.
        d.back()
        assertTrue(d.activity == null || d.activity !is MainV2Activity)
    }
}
