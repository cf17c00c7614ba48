/*
 * Holds one period's sales totals as a label and whole numbers; every field defaults to empty or
 * zero.
 */
package app.telnetia.sales.model

data class WeeklySalesInsight(
    val periodLabel: String = "",
    val callsProcessed: Int = 0,
    val topObjection: String = "",
    val highRiskDeals: Int = 0,
    val avgWinProb: Int = 0,
    val followupCompletion: Int = 0,
)
