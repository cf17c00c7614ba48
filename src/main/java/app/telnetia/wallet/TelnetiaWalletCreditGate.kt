package app.telnetia.wallet

import android.content.Context

/**
 * Wallet Credit Trust Guard.
 * Prevents false "credits added" notifications from install/cache/restore paths.
 * A credit-added notification must have both:
 * 1. a real server credit amount > 0
 * 2. a durable server transaction id not already notified.
 */
object TelnetiaWalletCreditGate {
    private const val PREF = "telnetia_wallet_credit_gate_v59c"

    fun canShowCreditNotification(context: Context, creditsAdded: Int, serverTxnId: String?, source: String?): Boolean {
        // Checks run in order, and the transaction id is recorded only after every check passes. A
        // rejected call therefore never uses up an id.
        if (creditsAdded <= 0) return false
        if (serverTxnId.isNullOrBlank()) return false

        val safeSource = source.orEmpty().lowercase()
        // This is a substring match on the lowercased source, so "Cache_Refresh" is rejected. A
        // null or empty source passes.
        if (safeSource.contains("install") ||
            safeSource.contains("reinstall") ||
            safeSource.contains("debug") ||
            safeSource.contains("local") ||
            safeSource.contains("cache") ||
            safeSource.contains("restore") ||
            safeSource.contains("startup") ||
            safeSource.contains("boot")
        ) return false

        val prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val txnKey = "notified_$serverTxnId"
        // Each server transaction id is notified at most once for as long as these preferences
        // persist.
        if (prefs.getBoolean(txnKey, false)) return false

        prefs.edit().putBoolean(txnKey, true).apply()
        return true
    }
}
