/*
 * One plan entry decoded from JSON; amount_inr maps to amountInr, and kind may be absent.
 */
package app.telnetia.api

import com.squareup.moshi.Json

data class PayWebPlan(
    val id: String,
    val label: String,
    val credits: Int,
    @Json(name = "amount_inr") val amountInr: Int,
    val kind: String? = null,
)
