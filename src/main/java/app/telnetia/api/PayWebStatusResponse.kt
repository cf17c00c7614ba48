/*
 * Payment status reply; credited is null when the JSON leaves it out.
 */
package app.telnetia.api

data class PayWebStatusResponse(
    val status: String,
    val credits: Int,
    val credited: Boolean? = null,
)
