/*
 * Carries the billing status read from JSON: subscription, pack and total balances, daily limits
 * and feature costs, each bound to a snake_case key.
 */
package app.telnetia.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Keys missing from the JSON keep these defaults, so an empty object gives a 500 daily cap with
 * 500 remaining; an explicit null on a non-null field throws instead.
 */
@JsonClass(generateAdapter = true)
data class MobileBillingStatusResponse(
    val ok: Boolean = false,

    @Json(name = "sub_active")        val subActive: Boolean = false,
    @Json(name = "sub_plan")          val subPlan: String? = null,
    @Json(name = "sub_balance")       val subBalance: Int = 0,
    @Json(name = "sub_end_time")      val subEndTime: String? = null,

    @Json(name = "pack_balance")      val packBalance: Int = 0,
    @Json(name = "total_balance")     val totalBalance: Int = 0,

    @Json(name = "daily_cap")         val dailyCap: Int = 500,
    @Json(name = "daily_used")        val dailyUsed: Int = 0,
    @Json(name = "daily_remaining")   val dailyRemaining: Int = 500,

    @Json(name = "feature_costs")     val featureCosts: FeatureCosts = FeatureCosts(),
    @Json(name = "preview_1min_cost") val preview1minCost: Int = 4,
)
