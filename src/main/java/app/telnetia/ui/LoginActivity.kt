/*
 * Runs the login screen: it builds the view, uses the web client ID string resource to decide
 * whether the Google button appears, and wires each control. A Google tap first signs out any
 * cached account, then opens the account picker through an activity-result launcher, whose
 * callback sends the returned ID token to the backend in a lifecycle coroutine. A returned session
 * token is saved, and routeAfterAuth sends the user to the main screen or to consent on a cleared
 * task. Every failure path writes to the error banner and calls setLoading(false) so the user can
 * retry. The email button only shows a message pointing to Google.
 */
package app.telnetia.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import app.telnetia.R
import app.telnetia.TelnetiaApplication
import app.telnetia.api.ApiClient
import app.telnetia.api.GoogleSignInRequest
import app.telnetia.auth.SessionManager
import app.telnetia.data.PreferencesManager
import app.telnetia.push.TelnetiaPushRegistrar
import app.telnetia.ui.util.applyContentSystemBarPadding
import app.telnetia.ui.v2.MainV2Activity
import app.telnetia.ux.TelnetiaUxRuntimeFix
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Telnetia login screen.
 *
 * - Google Sign-In (GoogleSignInClient + backend token exchange)
 * - The email/password button only points the user to Google Sign-In.
 *
 * On auth success -> store the token via SessionManager -> route to Home/Consent.
 */
class LoginActivity : ComponentActivity() {

    /**
     * The view fields are bound in onCreate right after setContentView, so none may be read before
     * onCreate runs.
     */
    private lateinit var emailInput: EditText
    private lateinit var passwordInput: EditText
    private lateinit var loginButton: Button
    private lateinit var googleButton: Button
    private lateinit var progress: View
    private lateinit var errorBanner: TextView

    /**
     * Assigned only in the onCreate branch where the client ID is neither blank nor a REPLACE_WITH
     * value; launchGoogleSignIn checks the client ID before using it.
     */
    private lateinit var googleSignInClient: GoogleSignInClient
    private lateinit var googleResultLauncher: ActivityResultLauncher<Intent>

    /**
     * The cast succeeds only when the process's application class is TelnetiaApplication; any
     * other type throws ClassCastException.
     */
    private val telnetiaApp: TelnetiaApplication
        get() = applicationContext as TelnetiaApplication

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each setup call has its own try, so a failure in one does not stop the other or the
        // screen from loading; the error is dropped without logging.
        try {
            TelnetiaUxRuntimeFix.applySafeSystemBars(this)
        } catch (_: Throwable) {
        }
        try {
            TelnetiaPushRegistrar.registerNow(this)
        } catch (_: Throwable) {
        }
        // With this set to false the window no longer insets content for the system bars, so the
        // layout can draw behind them.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_login)
        applyContentSystemBarPadding(this)
        // Zero for both animation IDs suppresses the default activity transition.
        overridePendingTransition(0, 0)
        applyV2Insets()
        animateV2Entry()

        emailInput = findViewById(R.id.email_input)
        passwordInput = findViewById(R.id.password_input)
        loginButton = findViewById(R.id.login_button)
        googleButton = findViewById(R.id.google_signin_button)
        progress = findViewById(R.id.login_progress)
        errorBanner = findViewById(R.id.error_banner)
        // The banner starts hidden and empty; showError is what reveals it.
        errorBanner.visibility = View.GONE
        errorBanner.text = ""

        // Read the web client ID from resources, falling back to the built-in one.
        val clientId = resources.getIdentifier("default_web_client_id", "string", packageName)
            .let { if (it == 0) null else getString(it) }
            ?: "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"
        // A placeholder value, for example one starting with 0-disabled, leaves the Google button
        // hidden.
        val isGoogleConfigured = !clientId.startsWith("0-disabled") &&
            !clientId.startsWith("REPLACE_WITH") &&
            !clientId.contains("PASTE_FULL")
        if (!isGoogleConfigured) {
            googleButton.visibility = View.GONE
        } else {
            // The "or" divider is shown only together with the Google button.
            findViewById<View>(R.id.divider_or).visibility = View.VISIBLE
            googleButton.visibility = View.VISIBLE
        }

        loginButton.setOnClickListener {
            val anim = AnimationUtils.loadAnimation(this, R.anim.scale_press)
            loginButton.startAnimation(anim)
            // The email button ends in attemptLogin, which only displays a message.
            attemptLogin()
        }

        googleButton.setOnClickListener {
            val anim = AnimationUtils.loadAnimation(this, R.anim.scale_press)
            googleButton.startAnimation(anim)
            launchGoogleSignIn()
        }

        findViewById<TextView>(R.id.signup_link).setOnClickListener {
            startActivity(Intent(this, SignupActivity::class.java))
            overridePendingTransition(0, 0)
        }

        findViewById<TextView>(R.id.forgot_password).setOnClickListener {
            // Password reset is handled by the web page at this path, shown in WebViewActivity.
            WebViewActivity.launch(this, "/forgot-password", "Reset password")
        }

        // ----- Google Sign-In client ------------------------------------------
        if (clientId.isBlank() || clientId.startsWith("REPLACE_WITH")) {
            // Hide the divider together with the button.
            findViewById<View>(R.id.divider_or)?.visibility = View.GONE
            // The Google client is built only when the ID is not blank and not a REPLACE_WITH
            // value; otherwise the field stays unassigned.
            googleButton.visibility = View.GONE
        } else {
            // Requesting an ID token for this client ID makes the picked account carry an idToken
            // for the backend exchange; email and profile are requested with it.
            val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(clientId)
                .requestEmail()
                .requestProfile()
                .build()
            googleSignInClient = GoogleSignIn.getClient(this, gso)
        }

        // The Activity Result API requires registration before the activity is started, so it
        // happens here in onCreate. The callback runs on the main thread with the picker's result.
        googleResultLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
            try {
                // getResult throws ApiException for every failed or cancelled sign-in, which the
                // catch below maps to a message.
                val account = task.getResult(ApiException::class.java)
                val idToken = account?.idToken
                // A null or blank token is treated as a failure, and loading is cleared so the
                // button works again.
                if (idToken.isNullOrBlank()) {
                    showError("Google sign-in failed: no token")
                    setLoading(false)
                    return@registerForActivityResult
                }
                sendGoogleIdToken(idToken)
            } catch (e: ApiException) {
                Log.e("LoginActivity", "google signin failed code=${e.statusCode}", e)
                val msg = when (e.statusCode) {
                    // CommonStatusCodes mapping; other codes fall into the
                    // fallback with the raw code.
                    10 -> "Google Sign-In misconfigured. Contact support."   // DEVELOPER_ERROR
                    7  -> "Network error. Check your connection."            // NETWORK_ERROR
                    12501 -> "Sign-in cancelled"                              // SIGN_IN_CANCELLED
                    else -> "Google sign-in failed (${e.statusCode})"
                }
                showError(msg)
                setLoading(false)
            }
        }
    }

    private fun launchGoogleSignIn() {
        // Only launch the sign-in flow when a web client ID is configured.
        val clientId = resources.getIdentifier("default_web_client_id", "string", packageName)
            .let { if (it == 0) null else getString(it) }
            ?: "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"
        val isGoogleConfigured = !clientId.startsWith("0-disabled") &&
            !clientId.startsWith("REPLACE_WITH") &&
            !clientId.contains("PASTE_FULL")
        if (!isGoogleConfigured) {
            // Tell the user what to do instead of starting the flow.
            Toast.makeText(
                this,
                "Google Sign-In coming soon — use email",
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        errorBanner.visibility = View.GONE
        // Disabling the buttons here blocks a second tap while sign-out and the picker are
        // pending.
        setLoading(true)
        // Always sign out of any cached account first so the picker
        // re-appears and a fresh sign-in is forced.
        googleSignInClient.signOut().addOnCompleteListener {
            val signInIntent: Intent = googleSignInClient.signInIntent
            googleResultLauncher.launch(signInIntent)
        }
    }

    /**
     * The coroutine runs in lifecycleScope, so it is cancelled if the activity is destroyed
     * mid-request.
     */
    private fun sendGoogleIdToken(idToken: String) {
        lifecycleScope.launch {
            try {
                // Only the network call runs on the IO dispatcher; the response is handled back on
                // the main thread, where views can be changed.
                val resp = withContext(Dispatchers.IO) {
                    ApiClient.api.authGoogle(GoogleSignInRequest(idToken))
                }
                val body = resp.body()

                if (resp.isSuccessful && body != null && body.ok) {
                    val token = body.token
                    // An ok body without a token is reported as a network error instead of saving
                    // an empty session.
                    if (token == null) {
                        showError(getString(R.string.auth_error_network))
                        setLoading(false)
                        return@launch
                    }
                    SessionManager.saveAuth(
                        context = this@LoginActivity,
                        token = token,
                        userId = body.userId ?: 0L,
                        email = body.email,
                        name = body.name,
                    )
                    // Mark this as a Google OAuth session.
                    SessionManager.markGoogleOAuth(this@LoginActivity)
                    routeAfterAuth()
                } else {
                    // The backend returns an HTTP status + {detail} with an
                    // error token; map it to human-readable text.
                    val detail = try {
                        // The JSON detail field is preferred; for example, a 400 with a detail of
                        // invalid_id_token shows "Google sign-in failed: invalid token". A body
                        // that is not JSON throws and falls to the parsed body's detail or the
                        // default.
                        val rawErrorBody = resp.errorBody()?.string().orEmpty()
                        if (rawErrorBody.isNotBlank()) {
                            JSONObject(rawErrorBody).optString("detail", "google_signin_failed")
                        } else {
                            body?.detail ?: "google_signin_failed"
                        }
                    } catch (_: Exception) {
                        body?.detail ?: "google_signin_failed"
                    }
                    Log.w(
                        "LoginActivity",
                        "google_signin backend rejected: http=${resp.code()} detail=$detail"
                    )

                    // Branch order matters: 503 is matched before the 500..599 range, so a 502
                    // shows "Server error: <detail>" while a 503 gets its own text.
                    val msg = when (resp.code()) {
                        400 -> when (detail) {
                            "invalid_id_token" -> "Google sign-in failed: invalid token"
                            "missing_claims"   -> "Google account missing required info"
                            else               -> "Sign-in failed: $detail"
                        }
                        401 -> "Server rejected Google token. Web Client ID on VPS doesn't match the APK."
                        403 -> when (detail) {
                            "email_not_verified" -> "Your Google account email isn't verified"
                            "account_disabled"   -> "Account disabled. Contact support."
                            else                 -> "Access denied: $detail"
                        }
                        409 -> "This email is linked to a different Google account"
                        429 -> "Too many attempts. Try again later."
                        503 -> when (detail) {
                            "google_signin_not_configured" -> "Google Sign-In not configured on server"
                            else                            -> "Google Sign-In temporarily unavailable"
                        }
                        in 500..599 -> "Server error: $detail"
                        else -> "Sign-in failed: $detail (HTTP ${resp.code()})"
                    }
                    showError(msg)
                    setLoading(false)
                }
            } catch (e: Exception) {
                Log.e("LoginActivity", "google signin network error", e)
                showError(getString(R.string.auth_error_network))
                setLoading(false)
            }
        }
    }

    /**
     * Email/password login is disabled; sign-in goes through Google Sign-In only.
     */
    private fun attemptLogin() {
        // showError makes the banner visible again, so the message replaces any earlier one and
        // fades in.
        errorBanner.visibility = View.GONE
        showError("Please sign in with Google to continue.")
    }

    /**
     * Public so the login extension can call it. Loading dims both buttons to 0.6 alpha, disables
     * every input and shows the spinner; passing false reverses all of it.
     */
    fun setLoading(loading: Boolean) {
        loginButton.isEnabled = !loading
        loginButton.alpha = if (loading) 0.6f else 1f
        googleButton.isEnabled = !loading
        googleButton.alpha = if (loading) 0.6f else 1f
        progress.visibility = if (loading) View.VISIBLE else View.GONE
        emailInput.isEnabled = !loading
        passwordInput.isEnabled = !loading
    }

    /**
     * Each call overwrites the previous message and restarts the fade-in.
     */
    fun showError(msg: String) {
        errorBanner.text = msg
        errorBanner.visibility = View.VISIBLE
        errorBanner.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in))
    }

    /**
     * Public so the login extension can call it after a session is saved.
     */
    fun routeAfterAuth() {
        // Onboarding is marked complete through the application's prefs, but consent is read from
        // a separately created PreferencesManager.
        telnetiaApp.prefs.onboardingComplete = true
        val prefsLocal = PreferencesManager(this)
        val target = if (prefsLocal.consentGiven) {
            Intent(this, MainV2Activity::class.java)
        } else {
            Intent(this, ConsentActivity::class.java)
        }
        // NEW_TASK with CLEAR_TASK removes this screen from the back stack, so Back cannot return
        // to login.
        target.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(target)
        overridePendingTransition(0, 0)
        finish()
    }
}
