/*
 * Tracks a last-trusted credit balance, a syncing flag and a last-sync time in app-wide
 * preferences. A credit event raises the balance right away and sets syncing. refreshFromUrl
 * fetches the wallet JSON on the IO dispatcher and passes the number to acceptServerBalance, which
 * clears syncing. A server zero never overwrites a positive stored balance, and each failed
 * refresh also clears the syncing flag.
 */
package app.telnetia.wallet

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Wallet Sync Trust Guard.
 * Client UI must never show a fake 0-credit flash after a valid server balance exists.
 */
object TelnetiaWalletSyncGuard {
    private const val PREF = "telnetia_wallet_trust_v1"
    private const val KEY_BALANCE = "last_trusted_balance"
    private const val KEY_SYNCING = "wallet_syncing"
    private const val KEY_LAST_CREDIT_EVENT = "last_credit_event_balance_hint"
    private const val KEY_LAST_SYNC_MS = "last_wallet_sync_ms"

    /**
     * Uses the application context, so every caller shares one preferences file whichever context
     * it passes in.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    fun getTrustedBalance(context: Context): Int =
        prefs(context).getInt(KEY_BALANCE, 0).coerceAtLeast(0)

    fun isSyncing(context: Context): Boolean =
        prefs(context).getBoolean(KEY_SYNCING, false)

    fun lastSyncMs(context: Context): Long =
        prefs(context).getLong(KEY_LAST_SYNC_MS, 0L)

    fun markSyncing(context: Context, syncing: Boolean) {
        prefs(context).edit().putBoolean(KEY_SYNCING, syncing).apply()
    }

    fun onWalletCreditedEvent(context: Context, creditsAdded: Int) {
        val safeAdded = creditsAdded.coerceAtLeast(0)
        val old = getTrustedBalance(context)
        // Example: 40 trusted plus 25 added gives 65. If the sum overflows Int it turns negative,
        // and maxOf keeps the old value.
        val nextHint = old + safeAdded
        prefs(context).edit()
            .putInt(KEY_BALANCE, maxOf(old, nextHint))
            .putInt(KEY_LAST_CREDIT_EVENT, safeAdded)
            .putLong(KEY_LAST_SYNC_MS, System.currentTimeMillis())
            .putBoolean(KEY_SYNCING, true)
            .apply()
    }

    /** Accept server result only if it is not an accidental destructive zero. */
    fun acceptServerBalance(context: Context, serverBalance: Int) {
        val incoming = serverBalance.coerceAtLeast(0)
        val old = getTrustedBalance(context)
        val accepted = when {
            // A zero with a positive stored value keeps the stored one, so the second branch is
            // only reached when the stored value is already zero. Any positive value replaces the
            // stored one even if it is lower: with 65 stored, a server 60 stores 60.
            incoming <= 0 && old > 0 -> old
            incoming == 0 -> maxOf(old, 0)
            else -> incoming
        }
        prefs(context).edit()
            .putInt(KEY_BALANCE, accepted)
            .putLong(KEY_LAST_SYNC_MS, System.currentTimeMillis())
            .putBoolean(KEY_SYNCING, false)
            .apply()
    }

    /** UI fallback. Never returns 0 when the last server-trusted balance is positive. */
    fun rejectUnsafeLocalZero(context: Context, candidateBalance: Int): Int {
        val old = getTrustedBalance(context)
        // Only an exact zero is replaced; a negative candidate yields 0 even when the stored
        // balance is positive.
        return if (candidateBalance == 0 && old > 0) old else candidateBalance.coerceAtLeast(0)
    }

    suspend fun refreshFromUrl(
        context: Context,
        walletUrl: String,
        bearerToken: String? = null
    ): Int? = withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        try {
            markSyncing(context, true)
            conn = (URL(walletUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 12_000
                readTimeout = 12_000
                setRequestProperty("Accept", "application/json")
                if (!bearerToken.isNullOrBlank()) setRequestProperty("Authorization", "Bearer $bearerToken")
            }
            val responseCode = conn.responseCode
            val stream = if (responseCode in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (responseCode !in 200..299) {
                markSyncing(context, false)
                return@withContext null
            }
            val json = JSONObject(body)
            // The first key present wins, in this order. A value that is not numeric or is
            // negative ends as -1, and the method returns null without touching the balance.
            val credits = when {
                json.has("credits") -> json.optInt("credits", -1)
                json.has("balance") -> json.optInt("balance", -1)
                json.has("wallet_balance") -> json.optInt("wallet_balance", -1)
                json.has("available_credits") -> json.optInt("available_credits", -1)
                else -> -1
            }
            if (credits < 0) {
                markSyncing(context, false)
                null
            } else {
                acceptServerBalance(context, credits)
                // Returns the raw server number, not the stored one: a server 0 returns 0 while a
                // positive stored balance stays.
                credits
            }
        } catch (_: Throwable) {
            markSyncing(context, false)
            null
        } finally {
            conn?.disconnect()
        }
    }
}
