/*
 * Fills the Play billing slot without performing any purchase. isActive always returns false, and
 * startCheckout always throws IllegalStateException through error(). Checkout therefore must not
 * be routed here; BillingProviderFactory maps PLAY to the web provider instead.
 */
package app.telnetia.billing

import android.app.Activity
import android.content.Context

/**
 * Google Play provider placeholder. It is never active in direct-APK
 * builds and throws if called.
 */
class PlayBillingProvider : BillingProvider {

    override val id: String = "play"

    override fun isActive(context: Context): Boolean = false

    override fun startCheckout(activity: Activity, planId: String) {
        error("PlayBillingProvider is disabled for direct-APK builds. Use RazorpayWebBillingProvider/WebPaymentActivity.")
    }

    override fun footerHint(): String = "Razorpay Web payments are active for direct-APK builds."

    /**
     * These are the same id strings used by the plan catalogue in TelnetiaPaymentPlans.
     */
    companion object {
        const val PRODUCT_MONTHLY = "telnetia_monthly"
        const val PRODUCT_CREDITS_100 = "credits_100"
        const val PRODUCT_CREDITS_500 = "credits_500"
        const val PRODUCT_CREDITS_2000 = "credits_2000"
        const val PRODUCT_CREDITS_5000 = "credits_5000"
    }
}
