/*
 * Keeps one non-negative credit balance in private preferences and turns it into display strings.
 * Server balances and parsed "credits added" messages both write that balance and clear the
 * offline flag, while markOffline only sets the flag. The label methods read the balance on each
 * call and show a syncing text whenever it is zero.
 */
package app.telnetia.wallet

import android.content.Context

/**
 * Trusted Wallet Guard.
 * Single source for client-display credits. Never allows a 0-credit server response
 * to flash over a previously server-trusted positive balance.
 */
object TelnetiaTrustedWallet {
    private const val PREF = "telnetia_trusted_wallet_v59b"
    private const val KEY_BALANCE = "trusted_balance"
    private const val KEY_OFFLINE = "wallet_offline"
    private const val KEY_LAST_EVENT = "last_credit_event"

    fun balance(context: Context): Int = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        .getInt(KEY_BALANCE, 0).coerceAtLeast(0)

    fun label(context: Context): String {
        val value = balance(context)
        return if (value > 0) "$value credits" else "Credits syncing…"
    }

    fun fullLabel(context: Context): String {
        val value = balance(context)
        return if (value > 0) "$value Credits available" else "Credits syncing…"
    }

    /**
     * A zero from the server never replaces a positive stored balance, and any other value is
     * stored as given. Example: with 50 stored, a server 0 keeps 50, a server 30 stores 30, and a
     * server -5 with 0 stored stores 0.
     */
    fun saveServerBalance(context: Context, serverBalance: Int) {
        val previous = balance(context)
        val safeServerBalance = serverBalance.coerceAtLeast(0)
        val next = when {
            safeServerBalance == 0 && previous > 0 -> previous
            safeServerBalance > previous -> safeServerBalance
            safeServerBalance == previous -> safeServerBalance
            else -> if (safeServerBalance == 0 && previous == 0) 0 else safeServerBalance
        }
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_BALANCE, next)
            .putBoolean(KEY_OFFLINE, false)
            .apply()
    }

    fun saveCreditEvent(context: Context, text: String?) {
        val safe = text.orEmpty()
        // Only the first "N credit(s) added" match counts, and text without one, or with a number
        // too large for Int, changes nothing.
        val match = Regex("""(\d+)\s+credits?\s+added""", RegexOption.IGNORE_CASE).find(safe) ?: return
        val added = match.groupValues[1].toIntOrNull() ?: return
        val current = balance(context)
        // The amount is not added to the balance: 40 stored with "25 credits added" stays 40,
        // while 10 stored becomes 25.
        val next = maxOf(current, added)
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_BALANCE, next)
            .putInt(KEY_LAST_EVENT, added)
            .putBoolean(KEY_OFFLINE, false)
            .apply()
    }

    fun markOffline(context: Context) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_OFFLINE, true)
            .apply()
    }

    fun headerText(context: Context): String {
        val value = balance(context)
        return if (value > 0) "$value Credits available" else "Credits syncing…"
    }
}
