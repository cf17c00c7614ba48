package app.telnetia.api

import com.squareup.moshi.JsonClass

/** Body of `api/referral/apply`: the referral code, required (see [ApplyReferralRequestJsonAdapter]). */
@JsonClass(generateAdapter = true)
data class ApplyReferralRequest(
    val code: String,
)
