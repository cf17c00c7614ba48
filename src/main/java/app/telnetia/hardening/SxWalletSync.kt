package app.telnetia.hardening

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.Reader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import app.telnetia.util.TelnetiaDomain

/**
 * Wallet balance sync.
 *
 *  - The cached balance is posted to the callback immediately, before any request.
 *  - Retries with exponential backoff starting at 600ms — up to 3 attempts by default.
 *  - The final result is resolved through [SxWallet.displayBalance].
 */
object SxWalletSync {

    private val main = Handler(Looper.getMainLooper())

    fun balanceUrl(): String = TelnetiaDomain.API_BASE_URL.trimEnd('/') + "/api/wallet/balance"

    /**
     * Fetch balance asynchronously. Calls [callback] on the MAIN thread twice: first with
     * the cached balance (-1 with LOADING if none), then with the resolved (balance, walletState).
     */
    fun sync(
        ctx: Context,
        url: String = balanceUrl(),
        authHeader: String? = null,
        attempts: Int = 3,
        callback: (balance: Int, state: SxWalletState) -> Unit,
    ) {
        // 1) Instant paint with stale cache.
        val stale = SxWallet.lastKnownBalance(ctx)
        // This post is queued before the worker thread starts, so on the main thread it always
        // runs before the final callback.
        main.post { callback(stale, if (stale >= 0) SxWalletState.STALE_CACHE else SxWalletState.LOADING) }

        Thread {
            var attempt = 0
            var delayMs = 600L
            var success: Int? = null
            var confirmedZero = false

            // With attempts of 0 or less, no request is made, and the result comes from the cache
            // or is SYNC_FAILED.
            while (attempt < attempts) {
                val result = fetchOnce(url, authHeader)
                if (result != null) {
                    success = result.first
                    confirmedZero = result.second
                    break
                }
                attempt++
                if (attempt < attempts) {
                    // There is no sleep after the last attempt. An interrupt is swallowed and
                    // retrying continues.
                    try { Thread.sleep(delayMs) } catch (_: Throwable) {}
                    // With the default 3 attempts, the waits are 600ms and then 1200ms, for 1800ms
                    // in total. 2400 is computed but never slept.
                    delayMs *= 2 // 600 → 1200 → 2400
                }
            }

            val (display, state) = SxWallet.displayBalance(ctx, success, confirmedZero)
            main.post { callback(display, state) }
        }.start()
    }

    /**
     * One network request. Returns Pair(balance, confirmedZero) or null on failure.
     * Parses `data.balance` / `balance` / `credits` etc. defensively.
     */
    private fun fetchOnce(url: String, authHeader: String?): Pair<Int, Boolean>? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 6000
                readTimeout = 6000
                if (authHeader != null) setRequestProperty("Authorization", authHeader)
                setRequestProperty("Accept", "application/json")
            }
            // Any non-200 status, including 4xx, counts as a failed attempt and is retried.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return null
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val balance = parseBalance(body) ?: return null
            // confirmedZero is true only for a parsed balance of exactly 0.
            Pair(balance, balance == 0)
        } catch (_: Throwable) {
            null
        } finally {
            try { conn?.disconnect() } catch (_: Throwable) {}
        }
    }

    private fun parseBalance(json: String): Int? {
        return try {
            val obj = JSONObject(json)
            // Many shapes: {balance}, {data:{balance}}, {credits}, {credits_available}
            val data = if (obj.optJSONObject("data") != null) obj.getJSONObject("data") else obj
            val keys = listOf("balance", "credits", "credits_available", "wallet_balance", "available")
            for (k in keys) {
                if (data.has(k)) {
                    // First key present decides; a negative value means no balance.
                    val v = data.optInt(k, -1)
                    return if (v >= 0) v else null
                }
            }
            null
        } catch (_: Throwable) {
            null
        }
    }
}
