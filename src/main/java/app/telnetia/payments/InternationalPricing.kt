/*
 * Hides rupee pricing from users whose resolved country is not India. applyTo walks the view tree
 * under a root, or under the activity's decor view, and rewrites each non-blank TextView:
 * checkout-like labels become a pending notice and are disabled and dimmed, and labels with a
 * rupee sign, INR or 299/month become a coming-soon notice. resolveCountry is shared by applyTo
 * and monthlyDisplay. It checks a stored override, then the locale, then the SIM. applyTo only
 * changes views that exist when it is called.
 */
package app.telnetia.payments

import android.app.Activity
import android.content.Context
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import java.util.Locale

/**
 * Small globalization bridge.
 *
 * For users outside India, INR price labels are replaced with a "coming soon"
 * notice and checkout actions are disabled while international billing is off.
 */
object InternationalPricing {
    private const val PREFS = "telnetia_payment_pricing"
    private const val COUNTRY_OVERRIDE_KEY = "country_override"
    private const val INTERNATIONAL_ENABLED = false

    /**
     * A missing window gives a null root, which the other overload ignores.
     */
    fun applyTo(activity: Activity) {
        applyTo(activity, activity.window?.decorView)
    }

    fun applyTo(context: Context, root: View?) {
        if (root == null) return
        val country = resolveCountry(context)
        // India and a blank country leave every view unchanged.
        if (country.equals("IN", ignoreCase = true) || country.isBlank()) return
        // Buttons are TextViews too. Every label is processed with international mode off, so only
        // pendingSafeText rewrites them.
        walk(root) { view ->
            if (view is TextView) updateTextView(view, false)
        }
    }

    fun monthlyDisplay(context: Context): String {
        val country = resolveCountry(context)
        return if (country.equals("IN", ignoreCase = true)) TelnetiaSubscriptionConfig.DISPLAY_PRICE
        else "International pricing coming soon"
    }

    fun isInternationalEnabled(): Boolean = INTERNATIONAL_ENABLED

    // Country from the stored override, then the device locale, then the SIM; defaults to "IN".
    fun resolveCountry(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The override is trimmed and upper-cased with Locale.US, so " us " yields "US". A blank
        // override falls through to the locale.
        prefs.getString(COUNTRY_OVERRIDE_KEY, null)?.trim()?.uppercase(Locale.US)?.let { if (it.isNotBlank()) return it }

        // A locale with no region has an empty country, and any failure also gives "", so both
        // fall through to the SIM.
        val localeCountry = runCatching {
            context.resources.configuration.locales.get(0).country.uppercase(Locale.US)
        }.getOrDefault("")
        if (localeCountry.isNotBlank()) return localeCountry

        val simCountry = runCatching {
            (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)
                ?.simCountryIso
                ?.uppercase(Locale.US)
        }.getOrNull().orEmpty()
        if (simCountry.isNotBlank()) return simCountry

        return "IN"
    }

    /**
     * convertToGlobal applies these pairs in insertion order, each on the result of the one
     * before, so later keys see earlier replacements.
     */
    private val priceMap = linkedMapOf(
        "credits / Pro ₹299/month" to "$4.99/month",
        "₹ 299/month" to "$4.99/month",
        "credits / Pro ₹299/month" to "$4.99/month",
        "credits / Pro ₹299/month" to "$4.99",
        "₹ 299" to "$4.99",
        "₹79" to "$0.99",
        "₹ 79" to "$0.99",
        "₹199" to "$2.99",
        "₹ 199" to "$2.99",
        "credits / Pro ₹299/month" to "$6.99",
        "₹ 499" to "$6.99",
        "₹899" to "$11.99",
        "₹ 899" to "$11.99",
        "INR" to "USD"
    )

    private fun updateTextView(tv: TextView, internationalEnabled: Boolean) {
        // Null or blank text returns early, so empty labels are never rewritten or disabled.
        val original = tv.text?.toString()?.takeIf { it.isNotBlank() } ?: return
        val replacement = if (internationalEnabled) convertToGlobal(original) else pendingSafeText(original)
        // The replacement is plain text from toString, so skipping an unchanged assignment keeps
        // any original styling.
        if (replacement != original) tv.text = replacement
        // The original label decides disabling. "Subscribe ₹299" becomes "International checkout
        // pending", disabled, at alpha 0.55. A second pass still matches "checkout" and stays
        // disabled.
        if (!internationalEnabled && looksCheckoutAction(original)) {
            tv.isEnabled = false
            tv.alpha = 0.55f
            tv.contentDescription = "International checkout is pending payment partner activation"
        }
    }

    private fun convertToGlobal(input: String): String {
        var output = input
        priceMap.forEach { (india, global) -> output = output.replace(india, global) }
        return output
    }

    private fun pendingSafeText(input: String): String {
        val lower = input.lowercase(Locale.US)
        return when {
            // Checkout wins over pricing, so "Pay now ₹79" gets the checkout notice, not the
            // pricing one.
            looksCheckoutAction(input) -> "International checkout pending"
            // The lower-cased copy catches "INR" in any case, and "299/month" matches even without
            // a rupee sign.
            input.contains("₹") || lower.contains("inr") || lower.contains("299/month") -> "International pricing coming soon"
            else -> input
        }
    }

    private fun looksCheckoutAction(input: String): Boolean {
        val lower = input.lowercase(Locale.US)
        return lower.contains("subscribe") ||
            lower.contains("buy credits") ||
            lower.contains("checkout") ||
            lower.contains("pay now") ||
            lower.contains("activate pro")
    }

    /**
     * Pre-order depth-first walk: a parent is visited before its children, and recursion depth
     * equals hierarchy depth.
     */
    private fun walk(view: View, visitor: (View) -> Unit) {
        visitor(view)
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) walk(view.getChildAt(index), visitor)
        }
    }
}
