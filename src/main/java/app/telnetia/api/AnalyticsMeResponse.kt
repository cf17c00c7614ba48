/*
 * Holds one user's job and credit analytics: job totals, counts keyed by status, succeeded jobs,
 * success rate and credit usage and balance. Each defaults to zero or an empty map when its key is
 * absent from JSON.
 */
package app.telnetia.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AnalyticsMeResponse(
    @Json(name = "user_id") val userId: Long = 0,
    @Json(name = "total_jobs") val totalJobs: Int = 0,
    @Json(name = "by_status") val byStatus: Map<String, Int> = emptyMap(),
    @Json(name = "succeeded_jobs") val succeededJobs: Int = 0,
    @Json(name = "success_rate_pct") val successRatePct: Double = 0.0,
    @Json(name = "credits_used") val creditsUsed: Int = 0,
    @Json(name = "credits_balance") val creditsBalance: Int = 0,
)
