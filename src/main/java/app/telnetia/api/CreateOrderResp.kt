/*
 * Plain value holder for an order's id, amount, currency, credits, plan and key.
 */
package app.telnetia.api

data class CreateOrderResp(
  val orderId: String,
  val amount: Int,
  val currency: String,
  val credits: Int,
  val planId: String,
  val planLabel: String,
  val keyId: String,
)
