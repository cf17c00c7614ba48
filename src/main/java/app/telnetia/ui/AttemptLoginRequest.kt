/*
 * Sends an email and password to the backend login endpoint and, on an ok response that carries a
 * token, stores the session and lets the activity route onward. Every other outcome, including a
 * thrown exception, shows a message in the activity's error banner and unlocks the form.
 */
package app.telnetia.ui

import android.util.Log
import app.telnetia.R
import app.telnetia.api.ApiClient
import app.telnetia.api.LoginRequest
import app.telnetia.auth.SessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Email/password login request.
 * Success -> token + user -> store via SessionManager -> route to Home/Consent.
 * Failure -> inline error.
 */
private suspend fun LoginActivity.attemptLoginRequest(email: String, password: String) {
    try {
        val resp = withContext(Dispatchers.IO) {
            ApiClient.api.authLogin(LoginRequest(email, password))
        }
        val body = resp.body()

        if (resp.isSuccessful && body != null && body.ok) {
            val token = body.token
            // An ok response without a token cannot start a session, so it is reported as a
            // network error and the controls are re-enabled.
            if (token == null) {
                showError(getString(R.string.auth_error_network))
                setLoading(false)
                return
            }
            SessionManager.saveAuth(
                context = this,
                token = token,
                userId = body.user?.id ?: 0L,
                email = body.user?.email,
                name = body.user?.name
            )
            routeAfterAuth()
        } else {
            // Only 401 and 429 get specific text; for example a 500 falls through to the generic
            // network message.
            val msg = when (resp.code()) {
                401 -> getString(R.string.auth_error_credentials)
                429 -> "Too many attempts. Try again later."
                else -> getString(R.string.auth_error_network)
            }
            showError(msg)
            setLoading(false)
        }
    } catch (e: Exception) {
        Log.e("LoginActivity", "login failed", e)
        showError(getString(R.string.auth_error_network))
        setLoading(false)
    }
}
