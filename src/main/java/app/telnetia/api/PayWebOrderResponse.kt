/*
 * Describes a created web payment order as Moshi decodes it; pay_url, plan_label and plan_id may
 * be absent and become null.
 */
package app.telnetia.api

import com.squareup.moshi.Json

data class PayWebOrderResponse(
    @Json(name = "order_id") val orderId: String,
    @Json(name = "pay_url") val payUrl: String? = null,
    val amount: Int,
    val currency: String,
    @Json(name = "key_id") val keyId: String,
    val credits: Int,
    @Json(name = "plan_label") val planLabel: String? = null,
    @Json(name = "plan_id") val planId: String? = null,
)
