package app.telnetia.auth

import android.content.Context

/**
 * The sign-in check that Splash, Onboarding and Consent route on. A session in [SessionManager]'s
 * store passes, whichever way it was made: an e-mail sign-up goes straight to the main screen
 * too, so asking for the Google mark here would send that user back to the login screen on every
 * start.
 */
object TelnetiaAuthGate {
    fun isGoogleOAuthSignedIn(ctx: Context): Boolean = SessionManager.isLoggedIn(ctx)
}
