package app.telnetia.hardening

// Default-conservative rollout flags.
object SxFlags {
    const val WALLET_STALE_GUARD = true   // block stale credit display
    const val NUDGES_ENABLED = false      // monetization nudges off
    const val ANALYTICS_ENABLED = false   // analytics off
    /**
     * This is the only flag gating SxNotify.notify; when false, nothing is posted.
     */
    const val NOTIFICATIONS_ENABLED = true
}
