package app.telnetia.hardening

import android.content.Context

/**
 * Wallet truth model.
 *
 * A failed balance fetch with no cache resolves to SYNC_FAILED with a balance of 0; the
 * state, not the number, tells the view whether the value is authoritative.
 * Last-known-good cache uses a sentinel of -1 to mean "never synced".
 */
object SxWallet {

    private const val PREF = "sx_hardening"

    /** Persist the last authoritative balance (0 is a valid, confirmed value). */
    fun cacheBalance(ctx: Context, balance: Int) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putInt("last_balance", balance)
            .putLong("last_balance_ts", System.currentTimeMillis())
            .apply()
    }

    /** -1 means no authoritative balance has ever been confirmed. */
    fun lastKnownBalance(ctx: Context): Int =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getInt("last_balance", -1)

    /**
     * Resolve what the UI should show given a fetched value (null = failed) and the
     * caller's knowledge that the server confirmed zero. Returns 0 with SYNC_FAILED
     * when there is neither a live value nor a cached one.
     */
    fun displayBalance(
        ctx: Context,
        fetched: Int?,
        confirmedZero: Boolean,
    ): Pair<Int, SxWalletState> {
        return when {
            // Negative fetched values fall through as a failed fetch. A fetched 0 is cached and
            // reported as SYNCED.
            fetched != null && fetched >= 0 -> {
                cacheBalance(ctx, fetched)
                fetched to SxWalletState.SYNCED
            }
            // Checked before the cache, so a caller-confirmed zero outranks any cached balance;
            // this zero is not written to the cache.
            confirmedZero -> 0 to SxWalletState.CONFIRMED_ZERO
            // A cached 0 counts as valid here, because only -1 means never synced.
            lastKnownBalance(ctx).let { it >= 0 } -> lastKnownBalance(ctx) to
                SxWalletState.STALE_CACHE
            else -> 0 to SxWalletState.SYNC_FAILED
        }
    }
}
