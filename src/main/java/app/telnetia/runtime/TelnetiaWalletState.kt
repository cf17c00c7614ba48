/*
 * Models the wallet balance display as a sealed set of states and keeps a private
 * SharedPreferences cache of the last backend-confirmed balance. The companion object reads and
 * writes that cache, which holds a balance, a confirmed flag and a timestamp. It also maps any
 * state to the text shown in a TextView. saveConfirmed writes all three keys in one edit, and
 * clear removes them together.
 */
package app.telnetia.runtime

import android.content.Context
import android.content.SharedPreferences
import android.widget.TextView

/**
 * Wallet balance UX state.
 */
sealed class TelnetiaWalletState {
    object Uninitialized : TelnetiaWalletState()
    object Loading : TelnetiaWalletState()
    object LoggedOut : TelnetiaWalletState()

    /** Sync in progress; renders the last known value if there is one. */
    data class Syncing(val lastKnownBalance: Long?) : TelnetiaWalletState()

    /** Wallet balance; rendered only when backend-confirmed. */
    data class Synced(
        val balance: Long,
        val backendConfirmed: Boolean = true,
    ) : TelnetiaWalletState()

    /** Stale state carrying the last known balance and a reason. */
    data class Stale(val lastKnownBalance: Long?, val reason: String) : TelnetiaWalletState()

    /** Error state carrying the last known balance and a reason. */
    data class Error(val lastKnownBalance: Long?, val reason: String) : TelnetiaWalletState()

    companion object {
        private const val PREFS = "telnetia_wallet_state"
        private const val K_BAL = "last_known_balance"
        private const val K_CONFIRMED = "last_known_backend_confirmed"
        private const val K_BAL_TS = "last_known_balance_ts"

        @JvmStatic
        fun cache(context: Context): SharedPreferences =
            context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        @JvmStatic
        fun cachedBalance(context: Context): Long? {
            val p = cache(context)
            // Negative cached values count as unknown.
            if (!p.contains(K_BAL)) return null
            // The -1 default is never reached because the key was checked above. takeIf turns a
            // stored negative into null, but values written through saveConfirmed are already
            // clamped, so saving -5 reads back as 0.
            return p.getLong(K_BAL, -1L).takeIf { it >= 0L }
        }

        @JvmStatic
        fun cachedBackendConfirmed(context: Context): Boolean = cache(context).getBoolean(K_CONFIRMED, false)

        /**
         * Returns 0 when nothing has been saved or after clear.
         */
        @JvmStatic
        fun cachedAt(context: Context): Long = cache(context).getLong(K_BAL_TS, 0L)

        @JvmStatic
        fun saveConfirmed(context: Context, balance: Long) {
            // apply() makes the new values visible to later reads from this SharedPreferences at
            // once, while the disk write happens in the background.
            cache(context).edit()
                .putLong(K_BAL, balance.coerceAtLeast(0L))
                .putBoolean(K_CONFIRMED, true)
                .putLong(K_BAL_TS, System.currentTimeMillis())
                .apply()
        }

        @JvmStatic
        fun clear(context: Context) {
            // This wipes every key in this preferences file, so cachedBackendConfirmed returns
            // false afterwards.
            cache(context).edit().clear().apply()
        }

        @JvmStatic
        fun bindTo(view: TextView, state: TelnetiaWalletState) {
            view.text = render(state)
        }

        @JvmStatic
        fun render(state: TelnetiaWalletState): String =
            when (state) {
                // Only LoggedOut shows a dash. Every other case without a usable balance falls
                // back to the same placeholder.
                Uninitialized,
                Loading,
                -> "Syncing…"

                // For example, Synced(42, false) renders "Syncing…" and Stale(7, "timeout")
                // renders "7". The reason strings are never displayed.
                LoggedOut -> "—"
                is Synced -> if (state.backendConfirmed) state.balance.toString() else "Syncing…"
                is Syncing -> state.lastKnownBalance?.toString() ?: "Syncing…"
                is Stale -> state.lastKnownBalance?.toString() ?: "Syncing…"
                is Error -> state.lastKnownBalance?.toString() ?: "Syncing…"
            }
    }
}
