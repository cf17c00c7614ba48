/*
 * Has no screen of its own: it forwards to WebPaymentActivity and finishes at once. Each setup
 * call is wrapped in runCatching, so a failure there never blocks forwarding. It then reads the
 * pay URL with a built-in fallback and the stored auth token, and starts the web checkout.
 */
package app.telnetia.payments

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import app.telnetia.conversion.TelnetiaConversionBrain
import app.telnetia.data.PreferencesManager
import app.telnetia.payment.WebPaymentActivity
import app.telnetia.push.TelnetiaPushRegistrar
import app.telnetia.ux.TelnetiaUxRuntimeFix

class PaymentActivity : AppCompatActivity() {
    companion object {
        const val EXTRA_PAY_URL = "pay_url"
        const val EXTRA_ORDER_ID = "order_id"
        const val EXTRA_CREDITS = "credits"
        const val EXTRA_STATUS = "status"

        /**
         * The order id is stored in the intent, but onCreate reads only the pay URL.
         */
        fun intent(context: Context, payUrl: String, orderId: String): Intent =
            Intent(context, PaymentActivity::class.java).putExtra(EXTRA_PAY_URL, payUrl).putExtra(EXTRA_ORDER_ID, orderId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        runCatching { TelnetiaUxRuntimeFix.applySafeSystemBars(this) }

        runCatching {
            TelnetiaConversionBrain.onActivityOpened(this, "PaymentActivity")
        }

        runCatching {
            TelnetiaPushRegistrar.registerNow(this)
        }

        val payUrl =
            intent.getStringExtra(EXTRA_PAY_URL)
                ?: "https://payments.example/checkout?source=android_legacy&platform=android"

        val authToken =
            runCatching {
                // A failing token read becomes "", and the token extra is then left out.
                PreferencesManager(this).authToken
            }.getOrNull() ?: ""

        val paymentIntent =
            Intent(this, WebPaymentActivity::class.java).apply {
                // The same URL goes under three keys for the receiving activity to read.
                putExtra("checkout_url", payUrl)

                putExtra("payment_url", payUrl)
                putExtra("url", payUrl)

                if (authToken.isNotBlank()) {
                    putExtra("extra_auth_token", authToken)
                }
            }

        startActivity(paymentIntent)

        // Finishing means Back returns to the caller, not to this empty activity.
        finish()
    }
}
