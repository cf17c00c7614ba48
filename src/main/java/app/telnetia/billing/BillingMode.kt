package app.telnetia.billing

enum class BillingMode {
    /**
     * Google Play billing. Direct-APK builds route this mode to the web
     * checkout as well.
     */
    PLAY,

    /**
     * Default: open the hosted Razorpay checkout page in a WebView.
     */
    WEB_RAZORPAY,

    /**
     * Email-based purchase request. Useful for direct enterprise sales where
     * buyer follow manual invoicing flow.
     */
    MANUAL;

    companion object {
        /** Parse [raw] case-insensitively, falling back to [default] when it is blank or unknown. */
        @JvmStatic
        fun parseOrDefault(raw: String?, default: BillingMode = WEB_RAZORPAY): BillingMode {
            if (raw.isNullOrBlank()) return default
            // valueOf throws for unknown names and runCatching turns that into the default, so "
            // web_razorpay " gives WEB_RAZORPAY and "foo" gives default.
            return runCatching { valueOf(raw.trim().uppercase()) }.getOrDefault(default)
        }
    }
}
