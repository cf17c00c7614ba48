/*
 * A plain data class with five required, non-null properties.
 */
package app.telnetia.api

data class VerifyResp(
    val status: String,
    val orderId: String,
    val credits: Int,
    val balance: Int,
    val credited: Boolean
)
