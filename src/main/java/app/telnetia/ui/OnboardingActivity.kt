/*
 * Shows the welcome screen, and on Continue records onboarding as complete and picks the next
 * screen. That screen is consent if consent is missing, login if there is no Google OAuth sign-in,
 * and otherwise the V2 main screen. Push registration and the tracking and journey hooks run
 * best-effort before and after the layout is set, and their exceptions are swallowed. The new
 * screen starts in a fresh task and this activity finishes, so back cannot return here.
 */
package app.telnetia.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.activity.ComponentActivity
import app.telnetia.R
import app.telnetia.TelnetiaApplication
import app.telnetia.analytics.BehaviorTracker
import app.telnetia.auth.TelnetiaAuthGate
import app.telnetia.growth.TelnetiaActivationJourney
import app.telnetia.growth.TelnetiaV38AdaptiveJourney
import app.telnetia.push.TelnetiaPushRegistrar
import app.telnetia.ui.util.applyContentSystemBarPadding
import app.telnetia.ui.v2.MainV2Activity
import app.telnetia.ux.TelnetiaUxRuntimeFix

class OnboardingActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        runCatching { TelnetiaUxRuntimeFix.applySafeSystemBars(this) }
        // Pre-register push token
        runCatching { TelnetiaPushRegistrar.registerNow(this) }
        setContentView(R.layout.activity_onboarding)
        runCatching { BehaviorTracker.track("onboarding_seen") }
        runCatching { TelnetiaV38AdaptiveJourney.installAlways(this, "onboarding") }
        runCatching { TelnetiaActivationJourney.attachOnboardingDemo(this, "onboarding") }
        applyContentSystemBarPadding(this)

        val app = applicationContext as TelnetiaApplication

        findViewById<TextView>(R.id.title).text = getString(R.string.onboarding_welcome)
        findViewById<TextView>(R.id.subtitle).text = getString(R.string.onboarding_subtitle)
        findViewById<Button>(R.id.btn_continue).setOnClickListener {
            // The flag is saved before routing, so MainActivity will not send the user back here
            // even if they leave consent or login unfinished.
            app.prefs.onboardingComplete = true
            runCatching { BehaviorTracker.track("onboarding_continue_clicked") }
            
            // Consent first, then login unless already signed in with Google OAuth
            val next = when {
                !app.prefs.consentGiven -> Intent(this, ConsentActivity::class.java)
                !TelnetiaAuthGate.isGoogleOAuthSignedIn(this) ->
                    Intent(this, LoginActivity::class.java)
                else -> Intent(this, MainV2Activity::class.java)
            }
            
            // CLEAR_TASK together with NEW_TASK empties the back stack before the next screen
            // starts.
            next.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(next)
            finish()
        }
    }
}
