package app.telnetia.payment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.telnetia.push.TelnetiaPushRegistrar
import app.telnetia.wallet.PaymentWalletNotificationBridgeV14

/**
 * Handles the payment return deep link. Publishes the result and forwards
 * the status to the launcher activity.
 */
class PaymentDeepLinkRouter : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Register the device on the payment-return deep link too.
        try { TelnetiaPushRegistrar.registerNow(this) } catch (_: Throwable) {}
        val status = intent?.data?.getQueryParameter("status") ?: "unknown"
        val orderId = intent?.data?.getQueryParameter("order_id")
        // Record that the user returned from a successful payment
        if (status.equals("success", true) || status.equals("paid", true) || status.equals("credited", true)) {
            val planId = intent?.data?.getQueryParameter("plan_id") ?: intent?.data?.getQueryParameter("plan")
            PaymentWalletNotificationBridgeV14.markPaymentReturned(
                this,
                planId,
                orderId,
                "payment_return_deeplink_v14",
            )
        }
        // Publish for any in-process listener.
        PaymentResultBus.publish(PaymentResult(status, orderId))

        // Bring the launcher activity forward with the payment status.
        val launch = packageManager.getLaunchIntentForPackage(packageName)
            ?.apply {
                addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
                )
                putExtra("payment_status", status)
                putExtra("payment_order_id", orderId)
            }
        if (launch != null) startActivity(launch)
        finish()
    }

    companion object {
        const val EXTRA_PAYMENT_STATUS = "payment_status"
        const val EXTRA_PAYMENT_ORDER_ID = "payment_order_id"
    }
}
