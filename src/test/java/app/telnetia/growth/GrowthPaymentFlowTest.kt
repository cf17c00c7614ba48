/*
 * Builds single growth and payment activities with Robolectric, clicks views found by their exact
 * text or by id, and follows each started intent into the next activity to check the plan id, URL
 * or result it carries. Checkout is checked from both ends: the URL the payment WebView loads, and
 * how its WebViewClient and the deep-link router handle a result link. The last test shows events
 * reaching TestBackend, using waitFor to poll for up to eight seconds of wall time.
 */
package app.telnetia.growth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import app.telnetia.R
import app.telnetia.conversion.TelnetiaSmartUpgradeActivity
import app.telnetia.conversion.WhatsAppConversion
import app.telnetia.payment.PaymentDeepLinkRouter
import app.telnetia.payment.PaymentResultBus
import app.telnetia.payment.WebPaymentActivity
import app.telnetia.payments.PlanPickerActivity
import app.telnetia.testing.TestBackend
import app.telnetia.testing.WebRequests
import app.telnetia.ui.WebViewActivity
import app.telnetia.ui.v2.PaywallV2Activity
import app.telnetia.util.TelnetiaDomain
import app.telnetia.wallet.WalletStore
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Growth screens, the way to checkout, checkout results and the event clients. */
@RunWith(RobolectricTestRunner::class)
class GrowthPaymentFlowTest {

    /**
     * The context is read on each use, so it is always the current test's application.
     */
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Depth first with parents before children, so byText returns the first match in view-tree
     * order.
     */
    private fun views(v: View): List<View> = if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf(v)
    private fun byText(a: Activity, text: String): TextView =
        views(a.window.decorView).filterIsInstance<TextView>().first { it.text.toString() == text }
    private fun texts(a: Activity) = views(a.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * cond is checked once more after the loop so the assertion reports the final state, with what
     * as the message.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 8000
        while (!cond() && System.currentTimeMillis() < end) Thread.sleep(50)
        assertTrue(what, cond())
    }

    @Test
    fun onboardingCardOpensDemoAndUseCaseLeadsToPersonalDemo() {
        val host = Robolectric.buildActivity(TelnetiaV38PaymentTrustActivity::class.java).setup().get()
        // The onboarding card is attached to a trust screen used as host. It appears after a
        // delay, hence the 400 ms idle.
        TelnetiaActivationJourney.attachOnboardingDemo(host)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        byText(host, "Try sample AI summary").performClick()
        assertEquals(DemoCallsActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)

        // A new user's adaptive card asks for the use case first.
        TelnetiaV38AdaptiveJourney.installAlways(host, "onboarding")
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        byText(host, "Choose use case").performClick()
        val useCaseIntent = shadowOf(host).nextStartedActivity
        assertEquals(TelnetiaV38UseCaseActivity::class.java.name, useCaseIntent.component!!.className)
        val useCase = Robolectric.buildActivity(TelnetiaV38UseCaseActivity::class.java, useCaseIntent).setup().get()
        byText(useCase, "Use for Sales calls").performClick()
        // Choosing sales both stores the use case in the journey state and passes it to the next
        // screen as use_case.
        assertEquals("sales", TelnetiaV38JourneyState.useCase(ctx))
        val demo = shadowOf(useCase).nextStartedActivity
        assertEquals("sales", demo.getStringExtra("use_case"))
    }

    @Test
    fun demoUnlockGoesThroughTrustToTheCheckoutHostWithTheFallbackPlan() {
        val demo = Robolectric.buildActivity(DemoCallsActivity::class.java).setup().get()
        byText(demo, "Generate demo summary").performClick()
        assertTrue(texts(demo).any { it.startsWith("AI Summary") })
        byText(demo, "Unlock with credits / Pro").performClick()
        val trustIntent = shadowOf(demo).nextStartedActivity
        // The demo's unlock asks for pro_monthly, and the trust screen then swaps this for the
        // fallback plan.
        assertEquals("pro_monthly", trustIntent.getStringExtra("plan_id"))

        val trust = Robolectric.buildActivity(TelnetiaV38PaymentTrustActivity::class.java, trustIntent).setup().get()
        byText(trust, "Continue").performClick()
        val payIntent = shadowOf(trust).nextStartedActivity
        assertEquals(WebPaymentActivity::class.java.name, payIntent.component!!.className)
        // An unknown plan id falls back to credits_100, as the plan tables say.
        assertEquals("credits_100", payIntent.getStringExtra("plan_id"))

        // Building the checkout screen from the intent loads its WebView, and lastLoadedUrl gives
        // the URL it was handed.
        val pay = Robolectric.buildActivity(WebPaymentActivity::class.java, payIntent).setup().get()
        val loaded = shadowOf(pay.findViewById<WebView>(R.id.web_payment_view)).lastLoadedUrl
        // The provider's checkout URL is on the one host the checkout screen trusts, so it loads as given.
        assertTrue(loaded, loaded.startsWith("https://paycheckout.example/checkout?"))
        // The fallback plan id travels in the checkout query.
        assertTrue(loaded, loaded.contains("plan_id=credits_100"))
    }

    @Test
    fun checkoutResultFinishesWithoutCreditingAndOtherHostsAreIgnored() {
        val intent = Intent(ctx, WebPaymentActivity::class.java).putExtra("plan_id", "credits_500")
        val pay = Robolectric.buildActivity(WebPaymentActivity::class.java, intent).setup().get()
        // Idling runs anything the screen posted during setup before its WebView client is read.
        ShadowLooper.idleMainLooper()
        val web = pay.findViewById<WebView>(R.id.web_payment_view)
        val client = shadowOf(web).webViewClient
        // A success-looking path on a different host must leave the screen open.
        client.shouldOverrideUrlLoading(web, WebRequests.link("https://other-host.test/payment/success?order=x"))
        assertFalse(pay.isFinishing)

        // The wallet total is read before the result link, and the test expects it to be unchanged
        // afterwards, so the link alone adds no credit.
        val before = WalletStore.displayTotal()
        client.shouldOverrideUrlLoading(web, WebRequests.link("telnetia://payment/result?status=success&order_id=o_1"))
        assertTrue(pay.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(pay).resultCode)
        assertEquals("o_1", shadowOf(pay).resultIntent.getStringExtra(WebPaymentActivity.RESULT_ORDER_ID))
        assertEquals(before, WalletStore.displayTotal())
        // The order id is also kept in the telnetia_payment_return_v14 preferences under
        // last_order_id.
        assertEquals("o_1", ctx.getSharedPreferences("telnetia_payment_return_v14", 0).getString("last_order_id", null))
    }

    @Test
    fun paymentDeepLinkPublishesAndReturnsToTheLauncher() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("telnetia://payment/result?status=success&order_id=o_2&plan_id=credits_500"))
            .setClass(ctx, PaymentDeepLinkRouter::class.java)
        // The router finishes during setup, after publishing to PaymentResultBus, whose replay
        // cache holds the latest result.
        val router = Robolectric.buildActivity(PaymentDeepLinkRouter::class.java, link).setup().get()
        assertTrue(router.isFinishing)
        assertEquals("o_2", PaymentResultBus.flow.replayCache.last().orderId)
        val next = shadowOf(router).nextStartedActivity
        // The screen started next is handed payment_status set to success.
        assertEquals("success", next?.getStringExtra("payment_status"))
    }

    @Test
    fun planPickerAndPaywallStartCheckoutForTheChosenPlan() {
        val picker = Robolectric.buildActivity(PlanPickerActivity::class.java, PlanPickerActivity.intent(ctx, "credits_2000")).setup().get()
        // Opened for credits_2000, the picker marks Pro Pack with a tick.
        assertTrue(texts(picker).contains("✓ Pro Pack · POWER"))
        (byText(picker, "Business Pack · BUSINESS").parent as View).performClick()
        assertEquals("credits_5000", shadowOf(picker).nextStartedActivity.getStringExtra("plan_id"))

        val paywallIntent = Intent(ctx, PaywallV2Activity::class.java).putExtra("source", "test").putExtra("plan_id", "credits_500")
        val paywall = Robolectric.buildActivity(PaywallV2Activity::class.java, paywallIntent).setup().get()
        // Opened with credits_500, the paywall recommends the Growth Pack at this price and credit
        // count.
        assertTrue(texts(paywall).contains("Recommended · Growth Pack: 285 credits, ₹250"))
        // The subscription button starts checkout with telnetia_monthly, not the credits_500
        // passed in.
        paywall.findViewById<View>(R.id.v2_btn_sub).performClick()
        assertEquals("telnetia_monthly", shadowOf(paywall).nextStartedActivity.getStringExtra("plan_id"))

        val upgrade = Robolectric.buildActivity(TelnetiaSmartUpgradeActivity::class.java).setup().get()
        // Buying on the upgrade screen goes through the trust screen first, with credits_5000.
        byText(upgrade, "Buy 1,800 credits").performClick()
        val trust = shadowOf(upgrade).nextStartedActivity
        assertEquals(TelnetiaV38PaymentTrustActivity::class.java.name, trust.component!!.className)
        assertEquals("credits_5000", trust.getStringExtra("plan_id"))
    }

    @Test
    fun whatsappHelpOpensAWaMeLinkAndWebPagesComeFromTheBackend() {
        val host = Robolectric.buildActivity(AutoFolderGuideActivity::class.java).setup().get()
        byText(host, "Smart AI help").performClick()
        val chat = shadowOf(host).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, chat.action)
        assertEquals("wa.me", chat.data!!.host)
        // Opened from the folder guide, the prefilled WhatsApp text mentions the folder.
        assertTrue(chat.data!!.getQueryParameter("text")!!.contains("folder"))

        // The relative path is expected to load on the backend's base URL.
        WebViewActivity.launch(host, "/forgot-password", "Reset password")
        val page = Robolectric.buildActivity(WebViewActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        assertEquals(TelnetiaDomain.API_BASE_URL + "/forgot-password", shadowOf(page.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        // Only checks that some message exists for this recovery case.
        assertNotNull(WhatsAppConversion.recommendedMessage("payment_recovery", "credits_500", "payment_failed"))
    }

    @Test
    fun eventsGoToTheConfiguredBackend() {
        // The journey-state event reaches the server without help, while the growth event needs a
        // tracker flush.
        TelnetiaV38JourneyState.record(ctx, "demo_call_selected", mapOf("demo_id" to "sales"))
        RevenueGrowthEvents.track(ctx, "demo_calls_screen_viewed", mapOf("source" to "test"))
        waitFor("behaviour event received") { TestBackend.server.events().any { it.name() == "demo_call_selected" } }
        // The tracker sends what is queued on its next flush (a screen change or event in the app).
        waitFor("growth event received") {
            // The flush runs again on every poll until the event arrives or time runs out.
            app.telnetia.revenue.RevenueFeatureTracker.flushAsync()
            TestBackend.server.events().any { it.name() == "demo_calls_screen_viewed" }
        }
    }
}
