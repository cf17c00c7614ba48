/*
 * Covers each way the app starts a credit purchase and what it does when checkout reports back,
 * without a real payment page. Some tests tap through the launched Device, while others build a
 * single activity or bottom sheet with Robolectric and read what it started from its shadow. A
 * checkout result is handed in by passing a URL to the WebView client's shouldOverrideUrlLoading,
 * through the JS bridge, or by firing the deep link at PaymentDeepLinkRouter. State is read back
 * from WalletStore, the test backend and the payment and recovery preferences. Accounts made by
 * signIn start at 50 credits, which several assertions rely on.
 */
package app.telnetia.payment

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.telnetia.R
import app.telnetia.api.ApiClient
import app.telnetia.api.ApplyReferralRequest
import app.telnetia.api.PaymentApi
import app.telnetia.api.SignupRequest
import app.telnetia.auth.SessionManager
import app.telnetia.billing.BillingMode
import app.telnetia.billing.BillingProviderFactory
import app.telnetia.data.PreferencesManager
import app.telnetia.payments.PlanPickerActivity
import app.telnetia.testing.Device
import app.telnetia.testing.TestBackend
import app.telnetia.testing.WebRequests
import app.telnetia.ui.BuyCreditsBottomSheet
import app.telnetia.ui.BuyCreditsPlayBottomSheet
import app.telnetia.ui.PaywallActivity
import app.telnetia.ui.WebViewActivity
import app.telnetia.ui.v2.MainV2Activity
import app.telnetia.ui.v2.PaywallV2Activity
import app.telnetia.wallet.WalletStore
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Buying credits. The checkout page is the web's: the tests hand in what it
 * would return (the deep link), and the replacement server answers every order unpaid.
 */
@RunWith(RobolectricTestRunner::class)
class BuyCreditsJobsTest {

    /**
     * Fetched on each access so every test reads the application Robolectric built for it.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * Depth-first list of a view and all its descendants, each parent before its children.
     */
    private fun views(v: View): List<View> = if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf(v)
    /**
     * Text of every TextView in that tree, Buttons included, since Button extends TextView.
     */
    private fun texts(v: View) = views(v).filterIsInstance<TextView>().map { it.text.toString() }
    /**
     * Runs the tasks queued on the main looper so posted work and dialogs settle before the next
     * check.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * ShadowDialog remembers every dialog ever shown; keeping only those still showing makes
     * last() the newest open one.
     */
    private fun shownDialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    /** A new account on the server, signed in on the device; returns its e-mail. */
    private fun signIn(): String {
        // Eight characters of a random UUID give each call a new account.
        val email = "buy-${UUID.randomUUID().toString().take(8)}@mail.test"
        // Signs up through the real API client against the test backend; the !! operators fail the
        // test if signup returned no body, token or user.
        val body = runBlocking { ApiClient.api.authSignup(SignupRequest(email, "secret123", "Meera")) }.body()!!
        // Saving the session is what lets token() and the app's screens see this user.
        SessionManager.saveAuth(app, body.token!!, body.user!!.id, email, "Meera")
        return email
    }

    /**
     * The token the saved session holds; throws when no one is signed in.
     */
    private fun token() = PreferencesManager(app).authToken!!

    /**
     * The URL the payment WebView last loaded, as its shadow recorded it.
     */
    private fun loadedUrl(pay: Activity): String = shadowOf(pay.findViewById<WebView>(R.id.web_payment_view)).lastLoadedUrl

    /**
     * Plays the checkout page's answer: the URL goes to the page's own WebViewClient as if the
     * page had navigated there, then the looper is idled so the app reacts.
     */
    private fun handIn(pay: Activity, url: String) {
        val web = pay.findViewById<WebView>(R.id.web_payment_view)
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, WebRequests.link(url))
        idle()
    }

    @Test
    fun fromTheProfileEachPlanReachesTheCheckoutWithItsUrlAndTheSessionCookie() {
        // A fresh address for the Google sign-in flow on every run.
        val email = "buy-${UUID.randomUUID().toString().take(8)}@mail.test"
        val d = Device.launch()
        // Onboarding, agreement, then Google sign-in with the account given below, in that order.
        d.tap("btn_continue")
        d.tap("agreeBtn")
        d.tap("google_signin_button")
        d.account(email, "Ravi Kumar")
        // Waits up to 100 × 100 ms of device time for the main screen; unlike a polling assertion,
        // it does not fail on its own if the screen never appears.
        repeat(100) { if (d.activity !is MainV2Activity) d.waitFor(100) }
        d.tap("v2_tab_profile")
        // Each call-to-action paired with the plan_id its checkout URL must carry.
        val plans = listOf("Subscribe monthly" to "telnetia_monthly", "Buy Starter" to "credits_100",
            "Buy Growth" to "credits_500", "Buy Pro" to "credits_2000", "Buy Business" to "credits_5000")
        for ((cta, plan) in plans) {
            // Reopened each round because the previous round ends back on the profile.
            d.tap("sx_buy_credits")
            assertTrue(d.texts.toString(), d.texts.contains("Telnetia Payments"))
            d.tap(cta)
            val pay = d.activity as WebPaymentActivity
            val url = loadedUrl(pay)
            assertTrue(url, url.startsWith("https://paycheckout.example/checkout?"))
            assertEquals(plan, Uri.parse(url).getQueryParameter("plan_id"))
            // The session token, URL-encoded, must close the URL as its fragment.
            assertTrue(url, url.endsWith("#sn_token=" + Uri.encode(token())))
            // The same encoded token must also be set as a cookie for the checkout host.
            val cookie = CookieManager.getInstance().getCookie("https://paycheckout.example")
            assertTrue(cookie, cookie.contains("sn_token=" + Uri.encode(token())))
            // Close the checkout (and the guide that opens over it) and go back to the profile.
            while (d.dialogs.isNotEmpty()) d.back()
            // finish() then settle() returns to MainV2Activity before the next plan.
            pay.finish()
            d.settle()
            assertTrue(d.activity is MainV2Activity)
        }
        // The page cancels through its JS bridge (recovery dialog, retry), then returns "success".
        d.tap("sx_buy_credits")
        d.tap("Buy Growth")
        while (d.dialogs.isNotEmpty()) d.back()
        // Calls the page's bridge method directly with "cancelled"; exactly one dialog must then
        // be open, and it must be the recovery dialog.
        d.webBridge("TelnetiaBridge", "onPaymentResult", listOf("cancelled"))
        assertTrue(d.dialogs.toString(), d.dialogs.single().contains("Payment not completed"))
        d.tap("Retry payment")
        // After Retry, a success deep link must bring back the main screen and store its order id.
        d.webNavigate("telnetia://payment/result?status=success&order_id=o_49")
        assertTrue(d.activity is MainV2Activity)
        assertEquals("o_49", app.getSharedPreferences("telnetia_payment_return_v14", 0).getString("last_order_id", null))
        // Device and server both stay at the sign-up 50: a success link on its own grants nothing.
        assertEquals(50L, WalletStore.displayTotal())
        assertEquals(50, TestBackend.server.credits(email))
    }

    @Test
    fun thePacksSheetOpensTheWebPacksPageForStandardAndPro() {
        // A bare FragmentActivity hosts the sheet, so the sheet is checked apart from the app's
        // screens.
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        BuyCreditsBottomSheet().show(host.supportFragmentManager, "packs")
        idle()
        val sheet = shownDialogs().last()
        // btn_pro must open WebViewActivity on the packs path with pack=3 and dismiss the sheet.
        sheet.findViewById<Button>(R.id.btn_pro).performClick()
        idle()
        val page = shadowOf(host).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, page.component!!.className)
        assertEquals("/packs?pack=3&from=app", page.getStringExtra(WebViewActivity.EXTRA_PATH))
        assertFalse(sheet.isShowing)

        BuyCreditsBottomSheet().show(host.supportFragmentManager, "packs")
        idle()
        val again = shownDialogs().last()
        // btn_basic only dismisses the sheet; the null below means no activity was started.
        again.findViewById<Button>(R.id.btn_basic).performClick()
        idle()
        assertFalse(again.isShowing)
        assertEquals(null, shadowOf(host).nextStartedActivity)
    }

    @Test
    fun manualBillingModeOpensAnEmailRequestForThePlan() {
        // Set before the sheet is built, so the sheet takes the email path.
        BillingProviderFactory.setMode(app, BillingMode.MANUAL)
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        BuyCreditsPlayBottomSheet().show(host.supportFragmentManager, "buy")
        idle()
        // The Growth card is found by its title text and clicked through its parent view.
        val card = views(shownDialogs().last().window!!.decorView).filterIsInstance<TextView>()
            .first { it.text.startsWith("Buy Growth") }.parent as View
        card.performClick()
        val mail = shadowOf(host).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", mail.data!!.scheme)
        assertTrue(mail.data.toString(), mail.data.toString().startsWith("mailto:support@billing-host.example?subject="))
        // The subject is URL-encoded in the mailto data, so it is decoded before looking for the
        // plan id.
        assertTrue(Uri.decode(mail.data.toString()).contains("manual purchase request (credits_500)"))
    }

    @Test
    fun theOlderPaywallLeadsToThePaywallWhoseEveryPlanReachesTheCheckout() {
        signIn()
        val intro = Robolectric.buildActivity(PaywallActivity::class.java).setup().get()
        // The older paywall's subscribe button only starts PaywallV2Activity, which is then built
        // from that exact Intent.
        intro.findViewById<View>(R.id.btnSubscribe).performClick()
        val paywallIntent = shadowOf(intro).nextStartedActivity
        assertEquals(PaywallV2Activity::class.java.name, paywallIntent.component!!.className)
        val paywall = Robolectric.buildActivity(PaywallV2Activity::class.java, paywallIntent).setup().get()
        val buttons = mapOf(R.id.v2_btn_p100 to "credits_100", R.id.v2_btn_p500 to "credits_500", R.id.v2_btn_p2000 to "credits_2000",
            R.id.v2_btn_p5000 to "credits_5000", R.id.v2_btn_sub to "telnetia_monthly")
        // Each button must start WebPaymentActivity; building it from the started Intent checks
        // that the plan reaches the loaded URL.
        for ((id, plan) in buttons) {
            paywall.findViewById<View>(id).performClick()
            val checkout = shadowOf(paywall).nextStartedActivity
            assertEquals(WebPaymentActivity::class.java.name, checkout.component!!.className)
            val pay = Robolectric.buildActivity(WebPaymentActivity::class.java, checkout).setup().get()
            assertEquals(plan, Uri.parse(loadedUrl(pay)).getQueryParameter("plan_id"))
        }
    }

    @Test
    fun theSuccessDeepLinkRefreshesTheBalanceFromTheServerWhichStaysUnpaid() {
        val email = signIn()
        // 37 differs from the sign-up 50, so a display of 37 shows the router refreshed from the
        // server.
        TestBackend.server.setCredits(email, 37)
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("telnetia://payment/result?status=success&order_id=o_53&plan_id=credits_500"))
            .setPackage(app.packageName)
        // The manifest sends the link to the router.
        val target = app.packageManager.resolveActivity(link, 0)!!.activityInfo.name
        assertEquals(PaymentDeepLinkRouter::class.java.name, target)
        val router = Robolectric.buildActivity(PaymentDeepLinkRouter::class.java, link).setup().get()
        // The router finishes as soon as it has handled the link.
        assertTrue(router.isFinishing)
        // Polls for up to eight seconds of real time, since the refresh completes asynchronously;
        // it stops once a sync time is recorded and the display shows 37.
        val end = System.currentTimeMillis() + 8000
        while (System.currentTimeMillis() < end && (WalletStore.state.value.lastSyncMs == 0L || WalletStore.displayTotal() != 37L)) {
            idle(); Thread.sleep(50)
        }
        assertEquals(37L, WalletStore.displayTotal())
        // The server still holds 37: the success link naming credits_500 added nothing.
        assertEquals(37, TestBackend.server.credits(email))
    }

    @Test
    fun aCancelledCheckoutOpensTheRecoveryDialogWhoseChoosePlanOpensThePlansAndOnlyAFailedOneIsNoticed() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // True when any posted notification is titled "Payment failed".
        fun paymentFailedPosted() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .any { it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == "Payment failed" }
        /** A checkout handed [result], left through the recovery dialog's [choice]. */
        fun checkout(result: String, choice: String): Activity {
            // Each checkout is built directly from an Intent for credits_2000.
            val intent = Intent(app, WebPaymentActivity::class.java).putExtra("plan_id", "credits_2000")
            val pay = Robolectric.buildActivity(WebPaymentActivity::class.java, intent).setup().get()
            idle()
            shownDialogs().forEach { it.dismiss() } // the guide over the checkout
            idle()
            handIn(pay, result)
            // Either result must raise the recovery dialog while the checkout stays open until a
            // choice is made.
            val dialog = shownDialogs().last()
            val shown = texts(dialog.window!!.decorView)
            assertTrue(shown.toString(), shown.contains("Payment not completed"))
            assertFalse(pay.isFinishing)
            // The choice is clicked by its exact button text.
            views(dialog.window!!.decorView).filterIsInstance<Button>().first { it.text.toString() == choice }.performClick()
            idle()
            return pay
        }
        // The failure page, whatever reason it names, ends in the payment-failed notice.
        checkout("https://paycheckout.example/checkout/failed?reason=upi_timeout", "Not now")
        assertTrue(paymentFailedPosted())
        // Cleared so the next check sees only what the cancel posts.
        app.getSystemService(NotificationManager::class.java).cancelAll()

        val pay = checkout("telnetia://payment/result?status=cancelled&order_id=o_54", "Choose plan")
        assertFalse(paymentFailedPosted()) // a cancel is no failed payment
        // Choose plan must start PlanPickerActivity with retry_payment set, finish the checkout
        // with RESULT_CANCELED and store the abandoned plan for recovery.
        val plans = shadowOf(pay).nextStartedActivity
        assertEquals(PlanPickerActivity::class.java.name, plans.component!!.className)
        assertTrue(plans.getBooleanExtra("retry_payment", false))
        assertTrue(pay.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).resultCode)
        assertEquals("credits_2000", app.getSharedPreferences("telnetia_conversion_recovery_v16", 0).getString("abandon_plan_id", null))
    }

    @Test
    fun aCancelledDeepLinkRecordsTheAbandonmentAndASuccessClearsIt() {
        // The conversion-recovery preferences that the deep link writes to.
        val recovery = app.getSharedPreferences("telnetia_conversion_recovery_v16", 0)
        fun returnFromPayment(status: String) {
            val link = Intent(Intent.ACTION_VIEW, Uri.parse("telnetia://payment/result?status=$status&order_id=o_54b"))
            Robolectric.buildActivity(PaymentDeepLinkRouter::class.java, link).setup()
            idle()
        }
        returnFromPayment("cancelled")
        // A cancel stores a non-zero abandon time; after a success, the key reads as 0 whether it
        // was reset or removed.
        assertTrue(recovery.getLong("abandon_ms", 0L) > 0L)
        returnFromPayment("success")
        assertEquals(0L, recovery.getLong("abandon_ms", 0L))
    }

    @Test
    fun theOrderClientCreatesAnOrderThatStaysUnpaid() = runBlocking {
        val email = signIn()
        val order = PaymentApi.createOrder("credits_500", "android_webview", token())
        assertTrue(order.orderId.isNotBlank())
        assertEquals("credits_500", order.planId)
        // Right after creation, the order reports UNPAID and not credited.
        val status = PaymentApi.status(order.orderId, token())
        assertEquals("UNPAID", status.status)
        assertFalse(status.credited)
        // Verifying with made-up payment and signature values must not credit, and the balance
        // stays at the sign-up 50.
        val verify = PaymentApi.verify(order.orderId, "pay_x", "sig_x", token())
        assertFalse(verify.credited)
        assertEquals(50, TestBackend.server.credits(email))
    }

    @Test
    fun aReferralCodeIsAppliedOnceAndRefusedTheSecondTime() = runBlocking {
        signIn()
        // The first account's own referral code.
        val code = ApiClient.api.referralMe("Bearer " + token()).body()!!.code
        assertTrue(code.isNotBlank())
        // signIn saves a new session, so token() from here on is the friend's.
        val friend = signIn()
        val first = ApiClient.api.referralApply("Bearer " + token(), ApplyReferralRequest(code))
        assertTrue(first.isSuccessful)
        assertTrue(first.body()!!.ok)
        // The friend's balance is the sign-up 50 plus the creditsGranted the first apply reported.
        assertEquals(50 + first.body()!!.creditsGranted, TestBackend.server.credits(friend))
        val second = ApiClient.api.referralApply("Bearer " + token(), ApplyReferralRequest(code))
        // A second apply of the same code gets HTTP 409, and the balance is unchanged.
        assertEquals(409, second.code())
        assertEquals(50 + first.body()!!.creditsGranted, TestBackend.server.credits(friend))
    }

    @Test
    fun outsideIndiaPricesAreRewrittenAndCheckoutIsBlocked() {
        // The phone is an Indian one (robolectric.properties): rupee prices, and checkout opens.
        val paywall = Robolectric.buildActivity(PaywallV2Activity::class.java).setup().get()
        // The exact Growth price line shown under the default qualifiers.
        assertTrue(texts(paywall.window.decorView).contains("Growth Pack: 285 credits, ₹250"))
        paywall.findViewById<View>(R.id.v2_btn_sub).performClick()
        assertEquals(WebPaymentActivity::class.java.name, shadowOf(paywall).nextStartedActivity.component!!.className)

        // The region set to the US in the settings: the screens opened next show the notice.
        RuntimeEnvironment.setQualifiers("+en-rUS")
        val abroad = Robolectric.buildActivity(PaywallV2Activity::class.java).setup().get()
        val shown = texts(abroad.window.decorView)
        assertFalse(shown.toString(), shown.any { it.contains("₹") })
        assertTrue(shown.contains("International pricing coming soon"))
        // The subscribe button is disabled, so no checkout can start from it.
        assertFalse(abroad.findViewById<View>(R.id.v2_btn_sub).isEnabled)
        val picker = Robolectric.buildActivity(PlanPickerActivity::class.java).setup().get()
        (views(picker.window.decorView).first { (it as? TextView)?.text?.toString() == "International checkout pending" }.parent as View).performClick()
        assertEquals(null, shadowOf(picker).nextStartedActivity)
    }
}
