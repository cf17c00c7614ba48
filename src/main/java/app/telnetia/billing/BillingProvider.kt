package app.telnetia.billing

import android.app.Activity
import android.content.Context

/**
 * Abstracts where a user actually pays.
 */
interface BillingProvider {

    /** Stable string id, e.g. "razorpay_web", "manual". */
    val id: String

    /** Whether this provider is currently active. */
    fun isActive(context: Context): Boolean

    /**
     * Start the purchase flow for [planId].
     */
    fun startCheckout(activity: Activity, planId: String)

    /** Human-readable hint describing the checkout path. */
    fun footerHint(): String
}
