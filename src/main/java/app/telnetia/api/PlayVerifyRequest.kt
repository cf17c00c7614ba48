/*
 * Request body carrying a product id, a purchase token, an optional order id and a package name,
 * serialized with snake_case keys.
 */
package app.telnetia.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PlayVerifyRequest(
  @Json(name = "product_id") val productId: String,
  @Json(name = "purchase_token") val purchaseToken: String,
  @Json(name = "order_id") val orderId: String? = null,
  @Json(name = "package_name") val packageName: String,
)
