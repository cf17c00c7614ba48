/*
 * Holds the referral response with a default for every property, so a partial JSON object can
 * still be built; @Json maps the snake-case JSON keys to these camel-case properties.
 */
package app.telnetia.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ReferralMeResponse(
    val code: String = "",
    @Json(name = "share_url") val shareUrl: String = "",
    @Json(name = "share_text") val shareText: String = "",
    @Json(name = "referee_bonus_credits") val refereeBonusCredits: Int = 50,
    @Json(name = "referrer_bonus_credits") val referrerBonusCredits: Int = 150,
    @Json(name = "min_purchase_inr") val minPurchaseInr: Int = 99,
    val stats: ReferralStats = ReferralStats(),
    @Json(name = "referred_by") val referredBy: ReferredBy? = null,
    val detail: String? = null,
)
