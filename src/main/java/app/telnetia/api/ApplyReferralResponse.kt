/*
 * Holds a referral result in which every property has a default, so JSON may omit any key; an
 * absent ok means false.
 */
package app.telnetia.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ApplyReferralResponse(
    val ok: Boolean = false,
    @Json(name = "credits_granted") val creditsGranted: Int = 0,
    val balance: Int = 0,
    @Json(name = "referrer_name") val referrerName: String? = null,
    val next: ApplyReferralNext? = null,
    val detail: String? = null,
)
