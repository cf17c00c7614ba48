/*
 * Declares the subscription status payload, with a JSON key name and a default value for every
 * property.
 */
package app.telnetia.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Every property has a default, so an empty JSON object yields an inactive status with no plan and
 * zero balances.
 */
@JsonClass(generateAdapter = true)
data class SubscriptionStatusResponse(
    @Json(name = "sub_active") val subActive: Boolean = false,
    @Json(name = "sub_plan") val subPlan: String? = null,
    @Json(name = "sub_balance") val subBalance: Int = 0,
    @Json(name = "sub_end_time") val subEndTime: String? = null,
    @Json(name = "sub_balance_reset_at") val subBalanceResetAt: String? = null,
    @Json(name = "pack_balance") val packBalance: Int = 0,
    @Json(name = "total_balance") val totalBalance: Int = 0,
)
