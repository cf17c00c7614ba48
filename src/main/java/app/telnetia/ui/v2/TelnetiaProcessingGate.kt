/*
 * Decides whether processing may start. awaitReady forces a wallet refresh, then polls
 * WalletStore.state until a sync from a backend source without an error is seen, and compares
 * displayTotal with the required credits. The outcome is a Result. handleBlocked turns each
 * non-ready Result into a toast and, for login or missing credits, opens the matching screen.
 * awaitReady suspends, so it must run inside a coroutine.
 */
package app.telnetia.ui.v2

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Toast
import app.telnetia.ui.LoginActivity
import app.telnetia.wallet.WalletStore
import kotlinx.coroutines.delay

/** Credit gate that waits for a backend-confirmed wallet balance before processing starts. */
object TelnetiaProcessingGate {
    sealed class Result {
        data class Ready(val balance: Long) : Result()
        data class Insufficient(val needed: Int, val available: Long) : Result()
        object NeedsLogin : Result()
        object WalletSyncTimeout : Result()
        data class Error(val message: String) : Result()
    }

    /**
     * At a 160 ms poll interval, the default 7 s timeout allows about 44 checks. Any exception
     * from the store becomes Result.Error.
     */
    suspend fun awaitReady(context: Context, requiredCredits: Int, timeoutMs: Long = 7000L): Result {
        val app = context.applicationContext
        return try {
            WalletStore.loadCached(app)
            // force is set so the gate waits on a fresh sync started here.
            WalletStore.refresh(app, force = true, reason = "process_gate")

            val deadline = System.currentTimeMillis() + timeoutMs
            while (System.currentTimeMillis() < deadline) {
                val w = WalletStore.state.value
                // A state counts only if it has synced at least once, its source is an /api/ or
                // /wallet path or "sse", and it carries no error.
                val backendUsable = w.lastSyncMs > 0L && (
                    w.source.startsWith("/api/") ||
                    w.source.startsWith("/wallet") ||
                    w.source == "sse"
                ) && w.lastError == null

                if (backendUsable) {
                    val balance = WalletStore.displayTotal()
                    // The needed amount is inclusive: needing 5 with a balance of 5 gives Ready,
                    // while a balance of 4 gives Insufficient(5, 4).
                    return if (balance >= requiredCredits.toLong()) {
                        Result.Ready(balance)
                    } else {
                        Result.Insufficient(requiredCredits, balance)
                    }
                }

                // A missing token ends the wait at once. Any other error keeps polling until the
                // deadline.
                if (w.lastError == "no_token") return Result.NeedsLogin
                if (w.lastError != null) {
                    if (w.lastError == "http:-1") {
                        // Network error; keep waiting until the timeout.
                    }
                }
                delay(160L)
            }

            val finalState = WalletStore.state.value
            // This re-read catches a no_token error that arrived during the last delay, so it
            // still maps to NeedsLogin.
            if (finalState.lastError == "no_token") Result.NeedsLogin else Result.WalletSyncTimeout
        } catch (t: Throwable) {
            Result.Error(t.message ?: t.javaClass.simpleName)
        }
    }

    fun handleBlocked(activity: Activity, result: Result) {
        // Ready is a no-op, so callers may pass any result here.
        when (result) {
            is Result.Ready -> Unit
            is Result.NeedsLogin -> {
                Toast.makeText(activity, "Please sign in so Telnetia can sync your credits.", Toast.LENGTH_LONG).show()
                // The screen launch is wrapped in runCatching, so a failed start leaves only the
                // toast instead of crashing.
                runCatching { activity.startActivity(Intent(activity, LoginActivity::class.java)) }
            }
            is Result.WalletSyncTimeout -> {
                Toast.makeText(activity, "Could not confirm wallet from backend. Check internet and try again.", Toast.LENGTH_LONG).show()
            }
            is Result.Insufficient -> {
                Toast.makeText(
                    activity,
                    "Need ${result.needed} credits; available ${result.available}. Add credits to continue.",
                    Toast.LENGTH_LONG
                ).show()
                runCatching { activity.startActivity(Intent(activity, PaywallV2Activity::class.java)) }
            }
            is Result.Error -> {
                Toast.makeText(activity, "Wallet check failed: ${result.message}", Toast.LENGTH_LONG).show()
            }
        }
    }
}
