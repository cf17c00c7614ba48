/*
 * Sends the user to the hosted web checkout inside WebPaymentActivity. startCheckout first maps
 * the plan id onto one of five catalogue ids and reads any stored auth token. It then builds the
 * checkout URL with fixed query parameters and launches the activity with the URL and plan in
 * several extras. Launch failures are reported by toast rather than thrown. isActive is true for
 * both WEB_RAZORPAY and PLAY, matching how BillingProviderFactory maps those modes.
 */
package app.telnetia.billing

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import app.telnetia.data.PreferencesManager
import app.telnetia.payment.WebPaymentActivity

/**
 * Default purchase path for the direct APK. Opens the hosted Razorpay
 * checkout page in [WebPaymentActivity].
 */
class RazorpayWebBillingProvider : BillingProvider {
    override val id: String = "razorpay_web"

    override fun isActive(context: Context): Boolean =
        BillingProviderFactory.readMode(context) == BillingMode.WEB_RAZORPAY ||
            BillingProviderFactory.readMode(context) == BillingMode.PLAY

    override fun startCheckout(activity: Activity, planId: String) {
        val normalizedPlan = normalizePlanId(planId)
        // A failure reading preferences, or a null token, yields an empty string, so the checkout
        // then opens with no token fragment and no auth extra.
        val token = runCatching { PreferencesManager(activity).authToken }.getOrNull().orEmpty()

        val checkoutUri = Uri.parse(CHECKOUT_URL)
            .buildUpon()
            // Plan and source go in the query; the auth token, if any, goes in the fragment.
            .appendQueryParameter("source", "android_webview")
            .appendQueryParameter("platform", "android")
            .appendQueryParameter("plan_id", normalizedPlan)
            .appendQueryParameter("auto_start", "1")
            .build()
            .toString() +
            if (token.isBlank()) "" else "#sn_token=${Uri.encode(token)}"

        // The same URL goes in as the intent data and under three extra keys, and the plan id goes
        // in under two keys.
        val intent = Intent(activity, WebPaymentActivity::class.java).apply {
            data = Uri.parse(checkoutUri)
            putExtra("checkout_url", checkoutUri)
            putExtra("payment_url", checkoutUri)
            putExtra("url", checkoutUri)
            putExtra("plan_id", normalizedPlan)
            putExtra("extra_plan_id", normalizedPlan)
            putExtra("source", "android_webview")
            if (token.isNotBlank()) putExtra("extra_auth_token", token)
        }

        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, "No WebView available to open checkout.", Toast.LENGTH_LONG).show()
        } catch (t: Throwable) {
            Toast.makeText(activity, "Could not open checkout.", Toast.LENGTH_LONG).show()
        }
    }

    override fun footerHint(): String =
        "Secure checkout opens on paycheckout.example. Credits and monthly access sync only after backend Razorpay verification."

    /**
     * Ids outside the list, including null or blank, become credits_100. "credits_300" becomes
     * "credits_500", and tier names map to packs, e.g. "pro" gives "credits_2000". Only whitespace
     * is trimmed, so "credits-500" falls through to credits_100.
     */
    private fun normalizePlanId(planId: String?): String {
        val value = planId.orEmpty().trim()
        return when (value) {
            "credits_100", "credits_500", "credits_2000", "credits_5000", "telnetia_monthly" -> value
            "credits_300" -> "credits_500"
            "credits_900" -> "credits_2000"

            // Tier names map onto the credit packs.
            "starter" -> "credits_100"
            "growth" -> "credits_500"
            "business" -> "credits_5000"
            "pro" -> "credits_2000"
            else -> "credits_100"
        }
    }

    companion object {
        const val CHECKOUT_URL = WebPaymentActivity.DEFAULT_CHECKOUT_URL
    }
}
