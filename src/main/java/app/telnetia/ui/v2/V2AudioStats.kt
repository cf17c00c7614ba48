/*
 * Counts for audio items and selection totals, plus a wallet balance.
 */
package app.telnetia.ui.v2

data class V2AudioStats(
    val total: Int,
    val processed: Int,
    val pending: Int,
    val selected: Int,
    val selectedCredits: Int,
    val selectedDurationSeconds: Int,
    val walletBalance: Int,
)
