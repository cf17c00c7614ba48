package app.telnetia.wallet

import android.content.Context

/**
 * Connects a return from checkout (the web checkout's success page or the payment deep link) to
 * the wallet. A return proves nothing, so no credit is shown or granted here: the return is noted
 * for support, and the wallet is asked to fetch the balance the backend holds after it has
 * verified the payment.
 */
object PaymentWalletNotificationBridgeV14 {
    private const val PREF = "telnetia_payment_return_v14"

    @JvmStatic
    fun markPaymentReturned(context: Context, planId: String?, orderId: String?, source: String) {
        context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putString("last_plan_id", planId ?: "")
            .putString("last_order_id", orderId ?: "")
            .putString("last_source", source)
            .putLong("last_return_ms", System.currentTimeMillis())
            .apply()
        // A forced refresh now (it also gives the wallet a context when the deep link is the first
        // screen of the process), then the refresher's burst while verification may still run.
        runCatching { WalletStore.refresh(context, force = true, reason = source) }
        runCatching { WalletRefresher.nudgeFastPoll(source) }
    }
}
