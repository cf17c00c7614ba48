package app.telnetia.payments

/**
 * DISPLAY_PRICE is India's label in InternationalPricing.monthlyDisplay and also a key in its
 * priceMap.
 */
object TelnetiaSubscriptionConfig {
    const val PRODUCT_ID = "telnetia_monthly"
    const val RAZORPAY_PLAN_ID = "plan_PLACEHOLDER"
    const val DISPLAY_NAME = "Telnetia Pro Monthly"
    const val DISPLAY_PRICE = "credits / Pro ₹299/month"
    const val MONTHLY_CREDITS = 450
    const val PROVIDER = "razorpay"
}
