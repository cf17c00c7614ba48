/*
 * Moshi-decoded description of a subscription plan whose constructor defaults describe an inactive
 * one, so keys absent from the JSON fall back to blank ids, zero credits and price, an "inactive"
 * billing period and no benefits.
 */
package app.telnetia.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SubscriptionInfoResponse(
    @Json(name = "product_id") val productId: String = "",
    @Json(name = "base_plan_id") val basePlanId: String = "",
    @Json(name = "credits_monthly") val creditsMonthly: Int = 0,
    @Json(name = "price_inr") val priceInr: Int = 0,
    @Json(name = "billing_period") val billingPeriod: String = "inactive",
    val name: String = "Inactive subscription",
    val benefits: List<String> = emptyList()
)
