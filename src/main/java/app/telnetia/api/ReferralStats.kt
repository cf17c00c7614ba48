/*
 * Holds referral counters read from JSON. Each count falls back to 0 when its key is absent.
 */
package app.telnetia.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ReferralStats(
    @Json(name = "total_referrals")     val totalReferrals: Int = 0,
    @Json(name = "completed_referrals") val completedReferrals: Int = 0,
    @Json(name = "credits_earned")      val creditsEarned: Int = 0,
)
