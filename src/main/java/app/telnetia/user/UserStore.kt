package app.telnetia.user

import android.content.Context
import android.util.Log
import app.telnetia.util.TelnetiaDomain
import app.telnetia.wallet.WalletStore
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Best-effort cached profile (name, email, avatar). Queries known endpoints
 * to find one that returns a user shape, caches the first hit.
 *
 * If no endpoint answers with a usable body, the profile fields keep their
 * previous values and only lastError is set; callers fall back to email's
 * local-part or hardcoded text. Never fails loudly.
 */
object UserStore {
    data class State(
        val id: Long? = null,
        val name: String? = null,
        val email: String? = null,
        val avatarUrl: String? = null,
        val plan: String? = null,
        val emailVerified: Boolean = false,
        // Login provider, if the server reports one.
        val provider: String? = null,
        val lastSyncMs: Long = 0,
        val lastError: String? = null,
    )

    private const val TAG = "TelnetiaUser"

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * SupervisorJob keeps one failed refresh from cancelling the scope for later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var inFlight: Job? = null

    @Volatile var baseUrl: String = TelnetiaDomain.API_BASE_URL

    // Endpoints to try, in order. Stops at the first 2xx response whose
    // body parses as JSON.
    @Volatile var endpoints: List<String> = listOf(
        "/api/mobile/me",
        "/api/auth/me",
        "/api/me",
        "/api/mobile/user",
        "/api/user/me",
    )

    /** Returns the best name-ish string to render: real name if known,
     *  email local-part otherwise, falling back to "Telnetia user". */
    fun displayName(): String =
        _state.value.name?.takeIf { it.isNotBlank() }
            ?: _state.value.email?.substringBefore("@")?.takeIf { it.isNotBlank() }
            ?: "Telnetia user"

    /** Single-letter avatar fallback.
     *  Uses first char of name, else first char of email, else "S". */
    fun displayInitial(): String =
        (_state.value.name?.firstOrNull() ?: _state.value.email?.firstOrNull() ?: 'S')
            .uppercaseChar().toString()

    fun refresh(context: Context) {
        // A call made while a refresh is still active is dropped, not queued, so one refresh runs
        // at a time.
        if (inFlight?.isActive == true) return

        inFlight = scope.launch {
            val token = WalletStore.tokenProvider(context)
            if (token.isNullOrEmpty()) {
                Log.w(TAG, "refresh: no token")
                // The cached profile stays as it was; only the error marker changes.
                _state.value = _state.value.copy(lastError = "no_token")
                return@launch
            }
            // Tokens may already carry the scheme; the check is case-insensitive so "bearer abc"
            // is sent unchanged instead of becoming "Bearer bearer abc".
            val bearer = if (token.startsWith("Bearer ", ignoreCase = true)) token
                         else "Bearer $token"

            for (path in endpoints) {
                val url = "${baseUrl.trimEnd('/')}$path"
                var conn: HttpURLConnection? = null
                try {
                    conn = (URL(url).openConnection() as HttpURLConnection).apply {
                        connectTimeout = 5000
                        readTimeout = 8000
                        requestMethod = "GET"
                        setRequestProperty("Authorization", bearer)
                        setRequestProperty("Accept", "application/json")
                    }
                    val code = conn.responseCode
                    Log.d(TAG, "refresh: $path -> $code")
                    // A non-2xx status skips to the next endpoint without reading the body.
                    if (code !in 200..299) { conn.errorStream?.close(); continue }

                    val body = conn.inputStream.bufferedReader().use { it.readText() }
                    val root = JSONObject(body)
                    // Accepts both a {"user": {...}} wrapper and a bare user object.
                    val user = root.optJSONObject("user") ?: root

                    // A missing, zero or negative id becomes null.
                    val id = user.optLong("id", -1L).takeIf { it > 0L }
                    val name = listOf("name", "full_name", "display_name")
                        .firstNotNullOfOrNull { k -> user.optString(k, "").takeIf { it.isNotBlank() } }
                    val email = listOf("email", "user_email")
                        .firstNotNullOfOrNull { k -> user.optString(k, "").takeIf { it.isNotBlank() } }
                    val avatar = listOf("avatar", "picture", "photo_url", "avatar_url")
                        .firstNotNullOfOrNull { k -> user.optString(k, "").takeIf { it.isNotBlank() } }
                    val plan = listOf("plan", "subscription_plan", "tier")
                        .firstNotNullOfOrNull { k -> user.optString(k, "").takeIf { it.isNotBlank() } }
                    val emailVerified = user.optBoolean("email_verified", false)

                    // Provider: taken from a generic `provider` field, else
                    // "Google" if a `google_sub` id is present, else null.
                    val provider = listOf("provider", "auth_provider", "login_provider")
                        .firstNotNullOfOrNull { k -> user.optString(k, "").takeIf { it.isNotBlank() } }
                        ?: when {
                            user.has("google_sub") -> "Google"
                            else -> null
                        }

                    // Replaces the whole state, so lastError is cleared and any field absent from
                    // this response becomes null rather than keeping its old value.
                    if (!isActive) return@launch
                    _state.value = State(
                        id = id,
                        name = name,
                        email = email,
                        avatarUrl = avatar,
                        plan = plan,
                        emailVerified = emailVerified,
                        provider = provider,
                        lastSyncMs = System.currentTimeMillis(),
                    )
                    Log.d(TAG, "refresh: state=${displayName()}, email=${_state.value.email}")
                    return@launch
                } catch (e: Exception) {
                    Log.w(TAG, "refresh: $path failed (${e.javaClass.simpleName})")
                } finally {
                    conn?.disconnect()
                }
            }
            // Reached only when no endpoint produced a state; earlier profile fields are kept.
            _state.value = _state.value.copy(lastError = "all_endpoints_failed")
        }
    }

    /** Cancels any running refresh and drops everything. */
    fun reset() {
        // Cancel first so the running loop stops trying further endpoints.
        inFlight?.cancel()
        _state.value = State()
    }
}
