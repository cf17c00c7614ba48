/*
 * Holds the display fields and credit count for one purchasable plan.
 */
package app.telnetia.billing

data class TelnetiaPaymentPlan(
    val id: String,
    val title: String,
    val subtitle: String,
    val badge: String,
    val amountLabel: String,
    val credits: Int,
    val kind: String,
    val cta: String
)
