/*
 * Runs the email/password signup screen: it checks the entered fields locally, sends a signup
 * request to the API off the main thread, stores the returned session and opens the next screen.
 * onCreate must bind every view field before the click listeners can use them. attemptSignup,
 * setLoading and showError share those views. Every failure path pairs showError with
 * setLoading(false), so the form becomes usable again. On success, routeAfterAuth replaces the
 * whole task with either the consent screen or the main screen.
 */
package app.telnetia.ui

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import app.telnetia.R
import app.telnetia.TelnetiaApplication
import app.telnetia.api.ApiClient
import app.telnetia.api.SignupRequest
import app.telnetia.auth.SessionManager
import app.telnetia.data.PreferencesManager
import app.telnetia.push.TelnetiaPushRegistrar
import app.telnetia.ui.util.applyContentSystemBarPadding
import app.telnetia.ui.v2.MainV2Activity
import app.telnetia.ux.TelnetiaUxRuntimeFix
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Email/password signup screen: Name, email and password fields, an age
 * confirmation checkbox, a welcome-bonus toast on success, and a "Log in"
 * footer link that closes this screen.
 */
class SignupActivity : ComponentActivity() {
    private val app: TelnetiaApplication
        get() = applicationContext as TelnetiaApplication

    private lateinit var nameInput: EditText
    private lateinit var emailInput: EditText
    private lateinit var passwordInput: EditText
    private lateinit var signupButton: Button
    private lateinit var progress: View
    private lateinit var errorBanner: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each setup call is wrapped so that any Throwable from system-bar styling or push
        // registration cannot stop the screen from opening.
        try { TelnetiaUxRuntimeFix.applySafeSystemBars(this) } catch (_: Throwable) {}
        try { TelnetiaPushRegistrar.registerNow(this) } catch (_: Throwable) {}
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_signup)
        applyContentSystemBarPadding()

        // This runs after setContentView because applyV2Insets looks up the root view by id and
        // does nothing if it is absent.
        applyV2Insets()
        animateV2Entry()

        // Null transition — no fade on open or close
        if (Build.VERSION.SDK_INT >= 34) overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN, 0, 0)
        else @Suppress("DEPRECATION") overridePendingTransition(0, 0)

        nameInput = findViewById(R.id.name_input)
        emailInput = findViewById(R.id.email_input)
        passwordInput = findViewById(R.id.password_input)
        signupButton = findViewById(R.id.signup_button)
        progress = findViewById(R.id.signup_progress)
        errorBanner = findViewById(R.id.error_banner)

        // Signup goes ahead only when the age checkbox exists and is checked. Otherwise a long
        // toast appears and no field validation runs.
        signupButton.setOnClickListener {
            val ageBox = findViewById<android.widget.CheckBox>(R.id.age_checkbox)
            if (ageBox != null && ageBox.isChecked) {
                val pressAnim = android.view.animation.AnimationUtils.loadAnimation(this, R.anim.scale_press)
                signupButton.startAnimation(pressAnim)
                attemptSignup()
            } else {
                android.widget.Toast.makeText(this, getString(R.string.auth_error_age_required), android.widget.Toast.LENGTH_LONG).show()
            }
        }
        findViewById<TextView>(R.id.login_link).setOnClickListener {
            finish()
            // Null transition — no fade on close
            if (Build.VERSION.SDK_INT >= 34) overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, 0, 0)
            else @Suppress("DEPRECATION") overridePendingTransition(0, 0)
        }
    }

    /**
     * The checks run in order: email format, then length, then character mix. The first failure
     * shows its message and returns before loading starts. For example, "abcdefg1" passes all
     * three, while "Abc1" fails the length check.
     */
    private fun attemptSignup() {
        errorBanner.visibility = View.GONE
        val name = nameInput.text.toString().trim()
        val email = emailInput.text.toString().trim().lowercase()
        val password = passwordInput.text.toString()

        if (email.isEmpty() || !android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showError(getString(R.string.auth_error_email_invalid)); return
        }
        if (password.length < 8) { showError(getString(R.string.auth_error_password_short)); return }
        // Password strength: require a letter AND a digit so weak
        // all-one-class passwords ("aaaaaaaa", "12345678") are rejected.
        if (!password.any { it.isLetter() } || !password.any { it.isDigit() }) {
            showError(getString(R.string.auth_error_password_weak)); return
        }

        setLoading(true)
        // lifecycleScope cancels the request if the activity is destroyed. The network call runs
        // on the IO dispatcher and the response is handled back on the main thread.
        lifecycleScope.launch {
            try {
                val deviceId = SessionManager.deviceId(this@SignupActivity)
                val resp = withContext(Dispatchers.IO) {
                    // A blank name is sent as null rather than as an empty string.
                    ApiClient.api.authSignup(SignupRequest(email, password, name.ifBlank { null }, deviceId))
                }
                val body = resp.body()
                // Success needs both an HTTP 2xx status and ok == true in the body. A 200 response
                // with ok false falls through to the status mapping and shows the network error.
                if (resp.isSuccessful && body?.ok == true) {
                    // If the token is null, the elvis branch shows the network error, clears
                    // loading and returns from the coroutine, so saveAuth and routing are skipped.
                    // A missing user id is stored as 0L.
                    SessionManager.saveAuth(this@SignupActivity, body.token
                        ?: return@launch showError(getString(R.string.auth_error_network)).also { setLoading(false) },
                        body.user?.id ?: 0L, body.user?.email, body.user?.name)
                    Toast.makeText(this@SignupActivity, getString(R.string.auth_welcome_bonus), Toast.LENGTH_LONG).show()
                    // Loading is left on here because routeAfterAuth finishes this activity.
                    routeAfterAuth()
                } else {
                    // The status code picks the message: 409 means the account exists, 429 means
                    // rate limited, 400 means bad input, and any other code gets the generic
                    // network message.
                    val msg = when (resp.code()) {
                        409 -> getString(R.string.auth_error_exists)
                        429 -> "Too many signups. Try again later."
                        400 -> "Please check your details"
                        else -> getString(R.string.auth_error_network)
                    }
                    showError(msg); setLoading(false)
                }
            } catch (e: Exception) {
                // Any exception from the device id, the call or the response handling lands here
                // and is logged, and the user sees the generic network error.
                Log.e("SignupActivity", "signup failed", e)
                showError(getString(R.string.auth_error_network)); setLoading(false)
            }
        }
    }

    /**
     * The button, the progress view and all three inputs change together, so nothing can be edited
     * or resubmitted while a request is in flight.
     */
    private fun setLoading(loading: Boolean) {
        signupButton.isEnabled = !loading
        signupButton.alpha = if (loading) 0.6f else 1f
        progress.visibility = if (loading) View.VISIBLE else View.GONE
        nameInput.isEnabled = !loading; emailInput.isEnabled = !loading; passwordInput.isEnabled = !loading
    }

    private fun showError(msg: String) {
        errorBanner.text = msg
        errorBanner.visibility = View.VISIBLE
        errorBanner.startAnimation(android.view.animation.AnimationUtils.loadAnimation(this, R.anim.fade_in))
    }

    private fun routeAfterAuth() {
        // Onboarding is marked complete before the next screen is chosen. The consent flag is read
        // through a new PreferencesManager instance.
        app.prefs.onboardingComplete = true
        val next = if (PreferencesManager(this).consentGiven) Intent(this, MainV2Activity::class.java) else Intent(this, ConsentActivity::class.java)
        // NEW_TASK together with CLEAR_TASK empties the back stack, so pressing back from the next
        // screen cannot return to signup or to login.
        next.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(next)
        if (Build.VERSION.SDK_INT >= 34) overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN, 0, 0)
        else @Suppress("DEPRECATION") overridePendingTransition(0, 0)
        finish()
    }
}
