package app.telnetia.auth

import android.content.Context
import app.telnetia.api.ApiClient
import app.telnetia.data.PreferencesManager
import java.util.UUID

/**
 * The signed-in session: token, user id, e-mail, name, device id and how the user signed in.
 *
 * [PreferencesManager] (`telnetia_prefs`) is the store. The token and user id are also written
 * under the other names that parts of the app read them from and that nothing else writes:
 * `telnetia_session` (`auth_token`, `user_id` as a string: ApiBridgeV725, the push token
 * manager) and `telnetia_auth` (`user_id` as an int: the cultural setup screen). [signOut]
 * clears all of them, so every reader sees the same session.
 */
object SessionManager {

    private const val MAIN_PREFS = "telnetia_prefs"
    private const val SESSION_PREFS = "telnetia_session"
    private const val AUTH_PREFS = "telnetia_auth"
    private const val KEY_EMAIL = "user_email"
    private const val KEY_NAME = "user_name"
    private const val KEY_GOOGLE_OAUTH = "google_oauth"

    /** The whole Authorization header value: "Bearer <token>", or "" when signed out. */
    fun bearerHeader(ctx: Context): String = ApiClient.authHeader(PreferencesManager(ctx).authToken)

    fun isLoggedIn(ctx: Context): Boolean = !PreferencesManager(ctx).authToken.isNullOrBlank()

    /** The signed-in user's id, or null when there is none (0 is stored for "no id"). */
    fun currentUserId(ctx: Context): Long? {
        if (!isLoggedIn(ctx)) return null
        return PreferencesManager(ctx).userId.takeIf { it > 0L }
    }

    /** Stores a new session; a sign-in with another method clears the Google mark until [markGoogleOAuth]. */
    fun saveAuth(context: Context, token: String, userId: Long, email: String?, name: String?) {
        val prefs = PreferencesManager(context)
        prefs.authToken = token
        prefs.userId = userId
        context.getSharedPreferences(MAIN_PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_EMAIL, email)
            .putString(KEY_NAME, name)
            .remove(KEY_GOOGLE_OAUTH)
            .apply()
        context.getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE).edit()
            .putString("auth_token", token)
            .putString("user_id", userId.toString())
            .apply()
        context.getSharedPreferences(AUTH_PREFS, Context.MODE_PRIVATE).edit()
            .putInt("user_id", userId.toInt())
            .apply()
    }

    /** Records that the current session came from Google sign-in. */
    fun markGoogleOAuth(ctx: Context) {
        ctx.getSharedPreferences(MAIN_PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_GOOGLE_OAUTH, true)
            .apply()
    }

    /** Ends the session everywhere [saveAuth] wrote it; onboarding, consent and the device id stay. */
    fun signOut(ctx: Context) {
        val prefs = PreferencesManager(ctx)
        prefs.authToken = null
        prefs.userId = 0L
        ctx.getSharedPreferences(MAIN_PREFS, Context.MODE_PRIVATE).edit()
            .remove(KEY_EMAIL)
            .remove(KEY_NAME)
            .remove(KEY_GOOGLE_OAUTH)
            .apply()
        ctx.getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE).edit()
            .remove("auth_token")
            .remove("user_id")
            .apply()
        ctx.getSharedPreferences(AUTH_PREFS, Context.MODE_PRIVATE).edit()
            .remove("user_id")
            .apply()
    }

    /** A random id made once per install and kept, sent with sign-up so the server can tie accounts to a device. */
    fun deviceId(ctx: Context): String? {
        val prefs = PreferencesManager(ctx)
        return prefs.deviceId ?: UUID.randomUUID().toString().also { prefs.deviceId = it }
    }
}
