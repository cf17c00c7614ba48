package app.telnetia.wallet

import android.content.Context
import android.util.Log
import app.telnetia.data.PreferencesManager
import app.telnetia.notifications.TelnetiaNotificationCenter
import app.telnetia.util.TelnetiaDomain
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The credit balance as the backend reports it: pack credits plus subscription credits. The app
 * never changes the numbers itself; they come only from a wallet endpoint ([refresh]), the wallet
 * event stream or a push ([updateFromPush]), or, until one of those answers, from the last value
 * the server gave ([loadCached]).
 *
 * [State.source] tells where the numbers came from: "init" (nothing yet), "cache", the endpoint
 * path that answered (e.g. "/api/mobile/subscription/status") or "sse". The processing gate trusts
 * only a backend source with no [State.lastError].
 */
object WalletStore {
    data class State(
        val balance: Long = 0L,
        val subBalance: Long = 0L,
        val subActive: Boolean = false,
        val lastSyncMs: Long = 0L,
        val source: String = "init",
        // "no_token" when signed out, "http:<code>" after a failed call (-1: no answer at all).
        val lastError: String? = null,
    )

    private const val TAG = "TelnetiaWallet"
    private const val PREFS = "telnetia_wallet_store"

    /** A plain refresh within this time after the last sync is skipped; force skips the wait. */
    private const val MIN_INTERVAL_MS = 3_000L

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var inFlight: Job? = null

    /** Remembered from the last call that had one, so [WalletRefresher] can poll without a context. */
    @Volatile internal var appContext: Context? = null
        private set

    /** Backend base (the one app-wide setting); the wallet stream and the balance endpoints hang off it. */
    val baseUrl: String get() = TelnetiaDomain.API_BASE_URL

    // Tried in order; the first 2xx JSON answer wins. Subscription status carries pack and
    // subscription credits separately; the plain balance endpoint is the fallback.
    private val endpoints = listOf(
        "/api/mobile/subscription/status",
        "/api/wallet/balance",
    )

    /**
     * The signed-in session's token (without the "Bearer " scheme), or null when signed out. Read
     * from the store `SessionManager` keeps it in, so the wallet follows sign-in and sign-out.
     */
    fun tokenProvider(context: Context): String? =
        PreferencesManager(context.applicationContext).authToken?.trim()?.takeIf { it.isNotEmpty() }

    /** Credits the user can spend now: pack balance plus subscription balance. */
    fun displayTotal(): Long = _state.value.let { it.balance + it.subBalance }

    /** Shows the last server balance until the first live answer; never overrides a live one. */
    fun loadCached(context: Context) {
        appContext = context.applicationContext
        if (_state.value.source != "init") return
        val p = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!p.contains("balance")) return
        // lastSyncMs stays 0: a cached number is shown, but it is not a sync.
        _state.value = State(
            balance = p.getLong("balance", 0L),
            subBalance = p.getLong("sub_balance", 0L),
            subActive = p.getBoolean("sub_active", false),
            source = "cache",
        )
    }

    @Synchronized
    fun refresh(context: Context, force: Boolean = false, reason: String = "manual") {
        val app = context.applicationContext
        appContext = app
        // One request at a time; a refresh asked for meanwhile is covered by the running one.
        if (inFlight?.isActive == true) return
        if (!force && System.currentTimeMillis() - _state.value.lastSyncMs < MIN_INTERVAL_MS) return

        inFlight = scope.launch {
            val token = tokenProvider(app)
            if (token == null) {
                _state.value = _state.value.copy(lastError = "no_token")
                return@launch
            }
            var error = "http:-1"
            for (path in endpoints) {
                var conn: HttpURLConnection? = null
                try {
                    conn = (URL("${baseUrl.trimEnd('/')}$path").openConnection() as HttpURLConnection).apply {
                        connectTimeout = 5000
                        readTimeout = 8000
                        requestMethod = "GET"
                        setRequestProperty("Authorization", "Bearer $token")
                        setRequestProperty("Accept", "application/json")
                    }
                    val code = conn.responseCode
                    Log.d(TAG, "refresh($reason): $path -> $code")
                    if (code !in 200..299) {
                        runCatching { conn.errorStream?.close() }
                        error = "http:$code"
                        continue
                    }
                    val root = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                    val data = root.optJSONObject("data") ?: root
                    val balance = listOf("pack_balance", "balance", "credits", "credits_available", "wallet_balance", "available")
                        .firstOrNull { data.has(it) && !data.isNull(it) }
                        ?.let { data.optLong(it, 0L) }
                    if (balance == null) {
                        error = "no_balance"
                        continue
                    }
                    // A reset (sign-out) while the request ran drops its answer.
                    if (!isActive) return@launch
                    val held = _state.value
                    store(balance, data.optLong("sub_balance", 0L), data.optBoolean("sub_active", false), path, app)
                    // More credits than a live answer gave before (not the cache, not the empty
                    // start): the server has added them, and its new total is what the notice shows.
                    val added = displayTotal() - (held.balance + held.subBalance)
                    if (held.lastSyncMs > 0L && added > 0L) {
                        runCatching { TelnetiaNotificationCenter.walletNotifyCreditsAdded(app, added.toInt(), displayTotal().toInt()) }
                    }
                    return@launch
                } catch (e: Exception) {
                    Log.w(TAG, "refresh($reason): $path failed (${e.javaClass.simpleName})")
                    error = "http:-1"
                } finally {
                    conn?.disconnect()
                }
            }
            // The numbers stay as they were; only the error tells callers the sync failed.
            if (isActive) _state.value = _state.value.copy(lastError = error)
        }
    }

    /** A balance pushed by the server (wallet stream or push message). */
    fun updateFromPush(balance: Long, subBalance: Long, subActive: Boolean) {
        store(balance, subBalance, subActive, "sse", appContext)
    }

    /**
     * Sign-out: stops a running refresh and the wallet stream of the ended session, and forgets the
     * balance, the cached one included.
     */
    fun reset() {
        inFlight?.cancel()
        WalletSSEClient.stop()
        _state.value = State()
        appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.edit()?.clear()?.apply()
    }

    private fun store(balance: Long, subBalance: Long, subActive: Boolean, source: String, context: Context?) {
        _state.value = State(
            balance = balance.coerceAtLeast(0L),
            subBalance = subBalance.coerceAtLeast(0L),
            subActive = subActive,
            lastSyncMs = System.currentTimeMillis(),
            source = source,
        )
        context?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.edit()
            ?.putLong("balance", balance)
            ?.putLong("sub_balance", subBalance)
            ?.putBoolean("sub_active", subActive)
            ?.apply()
    }
}
