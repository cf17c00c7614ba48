/*
 * Every property has a default, so absent JSON keys become false, zero or null. The Json
 * annotations map the snake_case keys to the camelCase properties.
 */
package app.telnetia.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class VerifySubscriptionResponse(
    val ok: Boolean = false,
    val idempotent: Boolean = false,
    @Json(name = "sub_active") val subActive: Boolean = false,
    @Json(name = "sub_balance") val subBalance: Int = 0,
    @Json(name = "sub_end_time") val subEndTime: String? = null,
    @Json(name = "product_id") val productId: String? = null,
    val detail: String? = null
)
