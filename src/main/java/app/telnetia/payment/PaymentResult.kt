/*
 * Holds a payment deep link's status and its optional order ID.
 */
package app.telnetia.payment

data class PaymentResult(val status: String, val orderId: String?)
