package app.telnetia.billing

import android.content.Context
import android.content.SharedPreferences

object BillingProviderFactory {

    /** SharedPreferences file and key holding the stored billing mode. */
    private const val PREFS = "telnetia_billing"
    private const val KEY_MODE = "billing_mode"

    /**
     * Returns the provider for the stored billing mode. PLAY also maps to
     * the web checkout.
     *
     * This reads a single SharedPreferences string.
     */
    @JvmStatic
    fun current(context: Context): BillingProvider = when (readMode(context)) {
        // PLAY and WEB_RAZORPAY both yield the web provider, so this factory never returns
        // PlayBillingProvider.
        BillingMode.PLAY -> RazorpayWebBillingProvider()
        BillingMode.WEB_RAZORPAY -> RazorpayWebBillingProvider()
        BillingMode.MANUAL -> ManualEnterpriseBillingProvider()
    }

    /** Persist the billing mode. */
    @JvmStatic
    fun setMode(context: Context, mode: BillingMode) {
        // apply() writes to disk in the background, but the in-memory map changes at once, so a
        // readMode call right after sees the new mode.
        prefs(context).edit().putString(KEY_MODE, mode.name).apply()
    }

    /** Read the stored mode (defaults to WEB_RAZORPAY when it is missing or invalid). */
    @JvmStatic
    fun readMode(context: Context): BillingMode {
        // A missing key returns null, which parseOrDefault turns into WEB_RAZORPAY.
        val raw = prefs(context).getString(KEY_MODE, null)
        return BillingMode.parseOrDefault(raw, BillingMode.WEB_RAZORPAY)
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
