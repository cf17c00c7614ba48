package app.telnetia.hardening

/** UI-facing wallet state machine. */
enum class SxWalletState {
    /**
     * Only the first callback from SxWalletSync.sync uses this; displayBalance never returns it.
     */
    LOADING,          // syncing with no cached balance yet
    SYNCED,           // authoritative server balance just confirmed
    STALE_CACHE,      // showing last good balance; live refresh failed or still in-flight
    SYNC_FAILED,      // no live value AND no cache
    CONFIRMED_ZERO,   // server explicitly confirmed 0
}
