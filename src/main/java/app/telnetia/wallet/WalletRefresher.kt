package app.telnetia.wallet

import app.telnetia.notifications.TelnetiaNotificationCenter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Short burst of wallet refreshes after something that may change the balance on the server (a
 * payment, a finished job, a sign-in, a push). The server may apply the change a moment later than
 * it answers, so one refresh is not enough; a few spaced ones catch it without a steady poll.
 */
object WalletRefresher {
    private const val TAG = "TelnetiaWallet"

    /** Delays before each refresh of a burst: now, then 2, 5, 10 and 20 s later. */
    private val FAST_POLL_MS = longArrayOf(0L, 2_000L, 3_000L, 5_000L, 10_000L)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var burst: Job? = null

    /**
     * Starts (or restarts) a burst. Needs a context that [WalletStore] has seen; before the wallet
     * was ever loaded there is nothing to refresh, and the call does nothing.
     */
    @Synchronized
    fun nudgeFastPoll(reason: String = "nudge") {
        val ctx = WalletStore.appContext ?: return
        android.util.Log.d(TAG, "fast poll: $reason")
        burst?.cancel()
        burst = scope.launch {
            val started = System.currentTimeMillis()
            for (wait in FAST_POLL_MS) {
                delay(wait)
                WalletStore.refresh(ctx, force = true, reason = reason)
            }
            // No refresh of the burst has reached the server so far (signed out is no failure):
            // the balance shown may be stale.
            val s = WalletStore.state.value
            if (s.lastSyncMs < started && s.lastError != null && s.lastError != "no_token") {
                runCatching { TelnetiaNotificationCenter.walletNotifyRefreshStale(ctx) }
            }
        }
    }
}
