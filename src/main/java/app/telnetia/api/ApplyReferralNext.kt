/*
 * Holds a message and two integer amounts, each with a default, so an empty JSON object still
 * yields an instance.
 */
package app.telnetia.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ApplyReferralNext(
    val message: String = "",
    @Json(name = "min_purchase_inr") val minPurchaseInr: Int = 99,
    @Json(name = "referrer_bonus_on_purchase") val referrerBonusOnPurchase: Int = 150,
)
