/*
 * Keeps a last known credit balance and a pending-refresh flag in SharedPreferences, and chooses
 * which balance to display.
 */
package app.telnetia.core.auditfix

import android.content.Context

/** Persisted canonical credits. */
object CreditTruth {
    private const val PREF = "telnetia_credit_truth"
    private const val KEY_BALANCE = "canonical_balance"
    private const val KEY_PENDING = "pending_refresh"
    /**
     * -1 means no balance is stored.
     */
    fun lastKnown(context: Context): Int = context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getInt(KEY_BALANCE, -1)
    fun setCanonical(context: Context, balance: Int) {
        // Negative balances are dropped without a write; storing one clears the pending flag.
        if (balance >= 0) context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putInt(KEY_BALANCE, balance).putBoolean(KEY_PENDING, false).putLong("updated", System.currentTimeMillis()).apply()
    }
    fun markPending(context: Context) = context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putBoolean(KEY_PENDING, true).apply()
    /**
     * Example: a null incoming value with 12 stored shows 12; -5 with nothing stored shows 0.
     */
    fun display(context: Context, incoming: Int?): Int = when {
        incoming != null && incoming >= 0 -> incoming
        lastKnown(context) >= 0 -> lastKnown(context)
        else -> 0
    }
}
