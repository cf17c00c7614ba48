/*
 * Walks a new user through the launcher's start screens on a Robolectric device, and every test
 * begins with firstOpenToLogin, which taps from onboarding through consent to sign-in. From there,
 * tests relaunch the app to check the one-time permission gate or sign up and sign in against the
 * test backend. After a background request, they wait with arriveAt for the resulting screen. A
 * non-null credit balance from TestBackend is what these tests take as proof that an account
 * exists on the server.
 */
package app.telnetia.ui

import app.telnetia.testing.Device
import app.telnetia.testing.ServerCalls
import app.telnetia.testing.TestBackend
import app.telnetia.ui.v2.MainV2Activity
import app.telnetia.ui.v2.PermissionGateActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The launcher's route, from first open to the main screen, as a new user goes through it. */
@RunWith(RobolectricTestRunner::class)
class StartRouteTest {

    /** First open: splash → onboarding → consent → sign-in (consent goes straight to sign-in, as the code does). */
    private fun firstOpenToLogin(): Device = Device.launch().apply {
        assertEquals(OnboardingActivity::class.java, activity!!.javaClass)
        tap("btn_continue")
        assertEquals(ConsentActivity::class.java, activity!!.javaClass)
        tap("agreeBtn")
        assertEquals(LoginActivity::class.java, activity!!.javaClass)
    }

    /** Lets the background request finish until [screen] is on top (at most 10 s). */
    private fun Device.arriveAt(screen: Class<*>) {
        // Polls in 100 ms steps, up to 100 times, returning once the screen is on top; activity
        // may be null between screens, hence the safe calls.
        repeat(100) { if (activity?.javaClass == screen) return; waitFor(100) }
        // Reached only after all waits run out, so the failure reports which screen is on top
        // instead.
        assertEquals(screen, activity?.javaClass)
    }

    /**
     * Leaves the device wherever the tap leads; callers either wait for the main screen or check
     * the error shown.
     */
    private fun signUp(d: Device, email: String, password: String) = d.run {
        tap("signup_link")
        assertEquals(SignupActivity::class.java, activity!!.javaClass)
        type("name_input", "Ana Lima")
        type("email_input", email)
        type("password_input", password)
        // The box is ticked on every call, so a refused sign-up fails on the password or e-mail,
        // not on the box.
        tap("age_checkbox")
        tap("signup_button")
    }

    @Test
    fun firstOpenLeadsThroughOnboardingAndConsentAndTheNextStartThroughThePermissionGate() {
        val d = firstOpenToLogin()
        // A relaunch with no session: the gate appears first, and continuing from it lands on
        // sign-in.
        d.launchApp()
        assertEquals(PermissionGateActivity::class.java, d.activity!!.javaClass)
        d.tap("v2_perm_continue")
        assertEquals(LoginActivity::class.java, d.activity!!.javaClass)
    }

    @Test
    fun emailSignUpArrivesOnMainScreenWithServerAccountAndSecondStartGoesStraightThere() {
        val d = firstOpenToLogin()
        signUp(d, "route.signup@example.org", "secret123")
        d.arriveAt(MainV2Activity::class.java)
        assertTrue(d.toasts.any { it.contains("Welcome") })
        // A server balance for this e-mail is the test's sign that the account was created there.
        assertNotNull(TestBackend.server.credits("route.signup@example.org"))

        // The permission gate, not yet shown, comes once on the next start; after it the app opens on the main screen.
        d.launchApp()
        assertEquals(PermissionGateActivity::class.java, d.activity!!.javaClass)
        d.tap("v2_perm_continue")
        assertEquals(MainV2Activity::class.java, d.activity!!.javaClass)
        // The third start skips the gate, showing it was recorded as seen.
        d.launchApp()
        assertEquals(MainV2Activity::class.java, d.activity!!.javaClass)
    }

    @Test
    fun signUpRefusesWeakPasswordAndKnownEmail() {
        val d = firstOpenToLogin()
        // Eight letters and no digit: the form stays open with the weak-password message, and no
        // account reaches the server.
        signUp(d, "route.weak@example.org", "abcdefgh")
        assertEquals(SignupActivity::class.java, d.activity!!.javaClass)
        assertTrue(d.texts.contains("Password is too weak."))
        assertEquals(null, TestBackend.server.credits("route.weak@example.org"))

        val known = "route.known@example.org"
        // Creates the account straight on the server, outside the app, so the form's sign-up then
        // hits an existing e-mail.
        ServerCalls.http("POST", "/api/auth/signup", null, """{"email":"$known","password":"secret123"}""".toByteArray(), "application/json")
        d.type("email_input", known)
        d.type("password_input", "secret123")
        d.tap("signup_button")
        // Waits up to 50 × 100 ms for the server's answer; once the message appears, the remaining
        // passes do nothing.
        repeat(50) { if (!d.texts.contains("An account with this email already exists.")) d.waitFor(100) }
        assertEquals(SignupActivity::class.java, d.activity!!.javaClass)
        assertTrue(d.texts.contains("An account with this email already exists."))
    }

    @Test
    fun googleSignInArrivesOnMainScreen() {
        val d = firstOpenToLogin()
        d.tap("google_signin_button")
        d.account("route.google@example.org", "Gita Rao")
        d.arriveAt(MainV2Activity::class.java)
        assertNotNull(TestBackend.server.credits("route.google@example.org"))
    }

    @Test
    fun emailLoginButtonShowsItsError() {
        val d = firstOpenToLogin()
        d.type("email_input", "someone@example.org")
        d.type("password_input", "secret123")
        d.tap("login_button")
        assertEquals(LoginActivity::class.java, d.activity!!.javaClass)
        // The e-mail login button does not sign in; the user stays on the login screen and is
        // pointed to Google sign-in.
        assertTrue(d.texts.contains("Please sign in with Google to continue."))
    }
}
