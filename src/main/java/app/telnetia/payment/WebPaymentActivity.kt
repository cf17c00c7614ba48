/*
 * Hosts a web checkout in a WebView and turns its outcome into an activity result carrying an
 * order id and a reason. onCreate builds the checkout URL from intent extras, installs the auth
 * token as a cookie, wires a JavaScript bridge and a WebViewClient, then loads the page. The
 * client's URL checks, the bridge and the deep-link handler all end in finishWith. A non-success
 * outcome can first go through a recovery dialog whose callbacks retry the checkout, open the plan
 * picker or call finishWith again with the dialog turned off. The resolved flag is the shared
 * state that blocks a second result once one is committed, and reloadCheckoutForRetry clears it.
 */
package app.telnetia.payment

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.telnetia.R
import app.telnetia.data.PreferencesManager
import app.telnetia.payments.PlanPickerActivity
import app.telnetia.wallet.PaymentWalletNotificationBridgeV14
import app.telnetia.wallet.WalletRefresher
import org.json.JSONObject

/**
 * WebPaymentActivity — WebView checkout.
 *
 * Loads the checkout page, then listens for:
 *  · redirect to /payment/success or /checkout/success → finish(RESULT_OK)
 *  · redirect to /payment/failed or /checkout/failed   → finish(RESULT_CANCELED)
 *  · telnetia://payment/result?status=success|failed|canceled  → same
 *  · JS bridge: window.TelnetiaBridge.onPaymentResult('success'|'failed'|'canceled')
 *
 * Intent extras:
 *  INPUT:  extra_auth_token (String) — auth token, installed as cookie "sn_token"
 *  OUTPUT: data.result_order_id and data.result_reason
 *
 * The checkout URL may be passed via the "checkout_url" extra; otherwise one is
 * built from DEFAULT_CHECKOUT_URL and the plan id.
 */
class WebPaymentActivity : AppCompatActivity() {

    companion object {
        /** Auth token for the signed-in user. Installed as cookie "sn_token". */
        const val EXTRA_AUTH_TOKEN  = "extra_auth_token"
        /**
         * Plan id extra; wherever it is read, a plain "plan_id" extra is the fallback when this
         * key is missing.
         */
        const val EXTRA_PLAN_ID     = "extra_plan_id"

        /**
         * Result extras written by finishWith; either may be null, e.g. a back press carries no
         * order id.
         */
        const val RESULT_ORDER_ID   = "result_order_id"
        const val RESULT_REASON     = "result_reason"

        /**
         * The sn_token cookie is set for this origin, so requests to that host carry it.
         */
        const val CHECKOUT_ORIGIN = "https://paycheckout.example"
        /**
         * Base of the generated checkout URL, used when no explicit URL passes the host and scheme
         * check.
         */
        const val DEFAULT_CHECKOUT_URL = "https://paycheckout.example/checkout"
    }

    private lateinit var webView: WebView
    /**
     * Set once finishWith commits a result. While it is true, finishWith returns at once,
     * onReceivedError and the back-press dialog are skipped, and onDestroy records no abandonment.
     * Only reloadCheckoutForRetry clears it.
     */
    @Volatile private var resolved = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each helper call is wrapped in runCatching so a throwing helper can't stop the checkout
        // from being set up.
        runCatching { app.telnetia.ux.TelnetiaUxRuntimeFix.applySafeSystemBars(this) }
        runCatching { app.telnetia.conversion.TelnetiaConversionBrain.onActivityOpened(this, "WebPaymentActivity") }
        runCatching { app.telnetia.push.TelnetiaPushRegistrar.registerNow(this) }
        setContentView(R.layout.activity_web_payment)
        runCatching { app.telnetia.v42.TelnetiaV42FinalTenRuntime.healNow(this) }
        webView = findViewById(R.id.web_payment_view)

        // Pad the checkout container by the live navigation bar / IME bottom inset.
        val paymentRoot = (webView.parent as? View) ?: webView
        paymentRoot.setBackgroundColor(Color.WHITE)
        webView.setBackgroundColor(Color.WHITE)
        // Pads whichever view holds the WebView, or the WebView itself when its parent isn't a
        // View. With both inset types combined, the bottom value is the larger of the
        // navigation-bar and keyboard insets, so an open keyboard lifts the page above it.
        ViewCompat.setOnApplyWindowInsetsListener(paymentRoot) { v, insets ->
            val bottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars() or WindowInsetsCompat.Type.ime()).bottom
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, bottom)
            insets
        }
        // Applies the current insets once after layout, so padding is set even before the listener
        // fires; with no root insets yet the padding is 0.
        paymentRoot.post {
            val bottom = ViewCompat.getRootWindowInsets(paymentRoot)
                ?.getInsets(WindowInsetsCompat.Type.navigationBars() or WindowInsetsCompat.Type.ime())?.bottom ?: 0
            paymentRoot.setPadding(paymentRoot.paddingLeft, paymentRoot.paddingTop, paymentRoot.paddingRight, bottom)
        }
        // Requests an inset dispatch so the listener above runs for the current window.
        ViewCompat.requestApplyInsets(paymentRoot)

        val checkoutUrl = resolveCheckoutUrl(intent)
        runCatching {
            val plan = intent.getStringExtra(EXTRA_PLAN_ID) ?: intent.getStringExtra("plan_id")
            app.telnetia.analytics.BehaviorTracker.checkoutClicked(plan)
            app.telnetia.analytics.BehaviorTracker.track("razorpay_opened", mapOf("plan_id" to (plan ?: ""), "source" to "web_payment"))
        }
        // Uses the extra, else the stored token. If reading preferences throws or yields null, the
        // result is an empty string, which installAuthCookie ignores.
        val authToken = intent.getStringExtra(EXTRA_AUTH_TOKEN)
            ?: runCatching { PreferencesManager(this).authToken }.getOrNull().orEmpty()

        runCatching { app.telnetia.conversion.TelnetiaConversionEngine.onPaymentCheckoutOpened(this, checkoutUrl) }

        // The cookie is installed before loadUrl below so the first checkout request can carry it.
        installAuthCookie(authToken)

        // JavaScript and DOM storage serve the checkout page's scripts. Mixed content is refused,
        // so https pages can't pull in http resources.
        with(webView.settings) {
            javaScriptEnabled       = true
            domStorageEnabled       = true
            databaseEnabled         = true
            cacheMode               = WebSettings.LOAD_DEFAULT
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode        = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            javaScriptCanOpenWindowsAutomatically = true
            // Appends a marker to the default user agent string, so the server can tell requests
            // from this WebView apart.
            userAgentString = "$userAgentString TelnetiaAndroidWebView/2"
        }

        // The name must match window.TelnetiaBridge used by the page; javaScriptEnabled above is
        // required for it.
        webView.addJavascriptInterface(TelnetiaBridge(), "TelnetiaBridge")

        // Checks run in order (deep link, success page, failure page, payment-app schemes, then
        // https and http) and the first match decides. A success URL is therefore recorded as a
        // result before the generic https rule is reached.
        webView.webViewClient = object : WebViewClient() {

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                view?.let { runCatching { app.telnetia.v42.TelnetiaV42FinalTenRuntime.repairWebView(it) } }
            }

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                val url = request.url

                // Native deep link from the checkout page
                if (url.toString().startsWith("telnetia://payment/result")) {
                    // The deep-link check comes first because its scheme isn't https and would
                    // otherwise fall through to the system hand-off at the end.
                    handleDeepLink(url)
                    return true
                }

                // Server-side success / fail page redirects
                if (isSuccessPage(url)) {
                    // Takes the order id from either query name; e.g. a success path with
                    // ?order_id=A1 gives A1, and neither name gives null.
                    val orderId = url.getQueryParameter("order") ?: url.getQueryParameter("order_id")
                    finishWith(Activity.RESULT_OK, oid = orderId)
                    // Returning false lets the WebView load the success page while finishWith
                    // closes the activity.
                    return false
                }
                if (isFailurePage(url)) {
                    val reason = url.getQueryParameter("reason")
                    // A failure page without a reason reports payment_failed. failed = true marks
                    // it as a payment failure even when the page names another reason, e.g.
                    // ?reason=bank_declined.
                    finishWith(Activity.RESULT_CANCELED, reason = reason ?: "payment_failed", failed = true)
                    // Returning true keeps the failure page from loading.
                    return true
                }

                if (isExternalPaymentScheme(url)) {
                    // If no app handles the scheme, startActivity throws, and getOrDefault(false)
                    // hands the URL back to the WebView.
                    return runCatching {
                        app.telnetia.analytics.BehaviorTracker.track("upi_app_selected", mapOf("scheme" to (url.scheme ?: ""), "plan_id" to (currentPlanId() ?: "")))
                        startActivity(Intent(Intent.ACTION_VIEW, url))
                        true
                    }.getOrDefault(false)
                }

                // HTTPS pages load in the WebView; plain HTTP is blocked.
                if (url.scheme.equals("https", ignoreCase = true)) return false
                // Plain http navigations are swallowed: returning true stops the WebView without
                // opening anything.
                if (url.scheme.equals("http", ignoreCase = true)) return true

                // Any other scheme is handed to the system.
                return runCatching {
                    // Here a failed launch still returns true, so the URL is dropped rather than
                    // loaded.
                    startActivity(Intent(Intent.ACTION_VIEW, url))
                    true
                }.getOrDefault(true)
            }

            override fun onReceivedError(
                view: WebView, req: WebResourceRequest, err: WebResourceError
            ) {
                // Only main-frame errors end the checkout; a failing subresource is ignored, and
                // nothing happens once a result is set. E.g. error code -2 gives the reason
                // load_error_-2.
                if (req.isForMainFrame && !resolved) {
                    finishWith(Activity.RESULT_CANCELED, "load_error_${err.errorCode}")
                }
            }
        }

        webView.loadUrl(checkoutUrl)
        runCatching { app.telnetia.ux.TelnetiaUxRuntimeFix.repairWalletWebView(webView) }
        runCatching { app.telnetia.v42.TelnetiaV42FinalTenRuntime.repairWebView(webView) }

        runCatching { app.telnetia.conversion.TelnetiaConversionEngine.showPaymentTrustIfDue(this) }
    }

    // ── Checkout URL resolution ──────────────────────────────────────────────
    private fun resolveCheckoutUrl(intent: Intent): String {
        // 1. Explicit URL from caller
        val explicit = intent.getStringExtra("checkout_url")
            ?: intent.getStringExtra("payment_url")
            ?: intent.getStringExtra("url")
            ?: intent.dataString
        // An explicit URL is used only when its scheme is exactly "https" (case-sensitive) and its
        // host is a checkout host. An http URL or one on another host falls through to the
        // generated default.
        if (!explicit.isNullOrBlank()) {
            val u = Uri.parse(explicit)
            if (u.scheme == "https" && isTelnetiaHost(u)) return u.toString()
        }

        // Falls back to a fixed plan id when neither extra is set. The default URL then carries
        // source, platform, plan_id and auto_start=1, so plan p1 shows up as plan_id=p1 in the
        // query.
        val planId = intent.getStringExtra(EXTRA_PLAN_ID) ?: intent.getStringExtra("plan_id") ?: "credits_100"

        // 2. Default web checkout for the plan, started automatically by the page.
        return Uri.parse(DEFAULT_CHECKOUT_URL).buildUpon()
            .appendQueryParameter("source", "android_webview")
            .appendQueryParameter("platform", "android")
            .appendQueryParameter("plan_id", planId)
            .appendQueryParameter("auto_start", "1")
            .build().toString()
    }

    // ── Install auth cookie ──────────────────────────────────────────────────
    private fun installAuthCookie(token: String) {
        // A blank token installs no cookie, and the page loads without one.
        if (token.isBlank()) return
        runCatching {
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptCookie(true)
            // Percent-encoding keeps characters such as ';' or spaces in the token from breaking
            // the cookie string.
            val encoded = Uri.encode(token)
            val cookie = "sn_token=$encoded; Path=/; Secure; SameSite=Lax"
            // Path=/ sends the cookie to every path on that host; Secure limits it to https
            // requests.
            cookieManager.setCookie(CHECKOUT_ORIGIN, cookie)
            // Writes the cookie store to persistent storage.
            cookieManager.flush()
        }
    }

    // ── URL classifiers ──────────────────────────────────────────────────────
    private fun isExternalPaymentScheme(u: Uri): Boolean {
        // Compares lowercased, so an uppercase scheme still matches; a URL with no scheme never
        // does.
        val scheme = u.scheme?.lowercase() ?: return false
        return scheme in setOf("upi", "phonepe", "tez", "gpay", "paytmmp", "bhim", "credpay")
    }

    /**
     * Exact, case-insensitive match against the bare host and its www form; any other subdomain is
     * rejected. The explicit-URL check, the success and failure checks and the bridge all rely on
     * it.
     */
    private fun isTelnetiaHost(u: Uri): Boolean {
        val h = u.host?.lowercase() ?: return false
        return h == "paycheckout.example" || h == "www.paycheckout.example"
    }

    /**
     * Prefix match on the path, so /payment/success/123 also counts; a null path is treated as
     * empty and never matches.
     */
    private fun isSuccessPage(u: Uri): Boolean {
        val p = u.path ?: ""
        return isTelnetiaHost(u) && (p.startsWith("/payment/success") || p.startsWith("/checkout/success"))
    }

    private fun isFailurePage(u: Uri): Boolean {
        val p = u.path ?: ""
        return isTelnetiaHost(u) && (p.startsWith("/payment/failed") || p.startsWith("/checkout/failed"))
    }

    // ── Deep link handler ────────────────────────────────────────────────────
    private fun handleDeepLink(u: Uri) {
        // A missing status becomes "unknown" and lands in the else branch as reason
        // unknown:unknown.
        val status  = u.getQueryParameter("status") ?: "unknown"
        // Prefers order_id here, while the success-page branch prefers order.
        val orderId = u.getQueryParameter("order_id") ?: u.getQueryParameter("order")
        // Lowercases the status first. Cancel-like statuses show recovery dialogs instead of
        // finishing, and any unlisted one, e.g. pending, finishes canceled with reason
        // unknown:pending.
        when (status.lowercase()) {
            "success", "paid", "credited" -> finishWith(Activity.RESULT_OK, oid = orderId)
            "failed", "failure"           -> finishWith(Activity.RESULT_CANCELED, "payment_failed", orderId)
            "canceled", "cancelled", "dismissed" -> showNativeRecovery("checkout_dismissed")
            else                          -> finishWith(Activity.RESULT_CANCELED, "unknown:$status", orderId)
        }
    }

    // ── JS Bridge ────────────────────────────────────────────────────────────
    inner class TelnetiaBridge {
        /**
         * The one-argument overload passes no payload, so no order id reaches the result.
         */
        @JavascriptInterface
        fun onPaymentResult(status: String) = handleBridgePaymentResult(status, null)

        @JavascriptInterface
        fun onPaymentResult(status: String, payloadJson: String?) = handleBridgePaymentResult(status, payloadJson)

        private fun handleBridgePaymentResult(status: String, payloadJson: String?) {
            // JavaScript calls arrive on a WebView background thread, so the work is posted to the
            // UI thread before the WebView or activity is touched.
            runOnUiThread {
                val u = runCatching { Uri.parse(webView.url ?: "") }.getOrNull()
                // Acts only while the WebView shows a checkout host, so a page on any other host
                // can't end the checkout through the bridge.
                if (u == null || !isTelnetiaHost(u)) return@runOnUiThread
                val orderId = extractOrderId(payloadJson)
                // Maps statuses like handleDeepLink does, plus a plan-picker route; an unlisted
                // status is ignored here rather than finishing.
                when (status.lowercase()) {
                    "success", "paid", "credited" ->
                        finishWith(Activity.RESULT_OK, oid = orderId)
                    "failed", "failure" ->
                        finishWith(Activity.RESULT_CANCELED, "payment_failed", orderId)
                    "canceled", "cancelled", "dismissed" ->
                        showNativeRecovery("checkout_dismissed")
                    "choose_plan", "plans" ->
                        openPlansAndClose("choose_plan_from_web")
                }
            }
        }
    }

    /**
     * Single exit for every outcome. failed defaults to true only when the reason is
     * payment_failed; the failure-page branch passes it explicitly.
     */
    private fun finishWith(code: Int, reason: String? = null, oid: String? = null, allowBackoff: Boolean = true, failed: Boolean = reason == "payment_failed") {
        // If the recovery dialog is shown (it returns true), nothing is finished yet. The dialog's
        // third callback re-enters with allowBackoff = false, which skips the dialog and commits
        // the same code, reason, order id and failed flag.
        if (resolved) return
        // Non-success results first offer the recovery dialog unless backoff is disabled.
        if (code != Activity.RESULT_OK && allowBackoff && app.telnetia.conversion.TelnetiaConversionEngine.showPaymentRecoveryDialog(
                this,
                currentPlanId(),
                reason ?: "payment_not_completed",
                { reloadCheckoutForRetry() },
                { openPlansAndClose("back_to_plans") },
                { finishWith(code, reason, oid, allowBackoff = false, failed = failed) }
            )) return

        // Analytics failures never block the result.
        runCatching {
            val plan = currentPlanId()
            if (code == Activity.RESULT_OK) {
                app.telnetia.analytics.BehaviorTracker.paymentSuccess(plan, null)
            } else {
                app.telnetia.analytics.BehaviorTracker.paymentFailed(reason)
                val low = (reason ?: "").lowercase()
                // Reasons containing cancel, dismiss, back or closed also count as abandonment:
                // user_back and back_to_plans match, while payment_failed and load_error_-2 don't.
                if (low.contains("cancel") || low.contains("dismiss") || low.contains("back") || low.contains("closed")) {
                    app.telnetia.analytics.BehaviorTracker.paymentCancelled(reason)
                    app.telnetia.analytics.BehaviorTracker.checkoutAbandoned(plan)
                    app.telnetia.conversion.WhatsAppConversion.rememberPaymentDrop(this, plan, reason)
                }
            }
        }
        // Set before the side effects and finish(), so any re-entry from these calls returns
        // early.
        resolved = true
        if (code == Activity.RESULT_OK) {
            PaymentWalletNotificationBridgeV14.markPaymentReturned(
                this,
                currentPlanId(),
                oid,
                "payment_return_webview_v16"
            )
            WalletRefresher.nudgeFastPoll("payment_success")
        } else if (failed) {
            // The checkout reported a failed payment, whatever reason its failure page names (not a cancel or a load error): nothing was charged.
            runCatching { app.telnetia.notifications.TelnetiaNotificationCenter.walletNotifyPaymentFailed(this, null) }
        }
        runCatching { app.telnetia.conversion.TelnetiaConversionEngine.onPaymentResult(this, code == Activity.RESULT_OK, reason, oid) }
        // Both extras are put even when null, e.g. a back press gives reason user_back and no
        // order id.
        val result = Intent().apply {
            putExtra(RESULT_ORDER_ID, oid)
            putExtra(RESULT_REASON, reason)
        }
        setResult(code, result)
        finish()
    }

    /**
     * Looks in the extras, then in the page's current URL, then in the resolved checkout URL. With
     * no extras and no explicit URL, the last step returns the fixed fallback plan; an accepted
     * explicit URL without plan_id gives null.
     */
    private fun currentPlanId(): String? {
        val extra = intent.getStringExtra(EXTRA_PLAN_ID) ?: intent.getStringExtra("plan_id")
        if (!extra.isNullOrBlank()) return extra
        val fromPage = runCatching { Uri.parse(webView.url ?: "").getQueryParameter("plan_id") }.getOrNull()
        if (!fromPage.isNullOrBlank()) return fromPage
        return runCatching { Uri.parse(resolveCheckoutUrl(intent)).getQueryParameter("plan_id") }.getOrNull()
    }

    /**
     * Clears resolved so the reloaded checkout can report again, then repeats onCreate's load
     * steps. The cookie and WebView settings from onCreate are not reapplied.
     */
    private fun reloadCheckoutForRetry() {
        resolved = false
        val checkoutUrl = resolveCheckoutUrl(intent)
        runCatching { app.telnetia.conversion.TelnetiaConversionEngine.onPaymentCheckoutOpened(this, checkoutUrl) }
        webView.loadUrl(checkoutUrl)
        runCatching { app.telnetia.ux.TelnetiaUxRuntimeFix.repairWalletWebView(webView) }
        runCatching { app.telnetia.v42.TelnetiaV42FinalTenRuntime.repairWebView(webView) }
    }

    /**
     * Starts the plan picker before finishing. allowBackoff = false keeps finishWith from offering
     * the recovery dialog on the way out.
     */
    private fun openPlansAndClose(reason: String) {
        val intent = PlanPickerActivity.intent(this, currentPlanId()).apply {
            putExtra("source", "checkout_recovery")
            putExtra("retry_payment", true)
        }
        startActivity(intent)
        finishWith(Activity.RESULT_CANCELED, reason, allowBackoff = false)
    }

    /**
     * Records the drop, then tries the engine's recovery dialog; if that returns false, the second
     * helper's dialog is shown instead. In both, closing finishes canceled with the given reason
     * and no further dialog.
     */
    private fun showNativeRecovery(reason: String) {
        runCatching { app.telnetia.conversion.WhatsAppConversion.rememberPaymentDrop(this, currentPlanId(), reason) }
        if (!app.telnetia.conversion.TelnetiaConversionEngine.showPaymentRecoveryDialog(
                this,
                currentPlanId(),
                reason,
                { reloadCheckoutForRetry() },
                { openPlansAndClose("back_to_plans") },
                { finishWith(Activity.RESULT_CANCELED, reason, allowBackoff = false) }
            )
        ) {
            app.telnetia.conversion.WhatsAppConversion.showPaymentRecoveryDialog(
                this,
                currentPlanId(),
                reason,
                { reloadCheckoutForRetry() },
                { openPlansAndClose("back_to_plans") },
                { finishWith(Activity.RESULT_CANCELED, reason, allowBackoff = false) }
            )
        }
    }

    /**
     * Returns the first non-blank value among the listed keys, in that order; optString gives an
     * empty string for a missing key, so that key is skipped. Invalid JSON or no match gives null,
     * e.g. {"order":"A","order_id":"B"} gives B.
     */
    private fun extractOrderId(payloadJson: String?): String? {
        if (payloadJson.isNullOrBlank()) return null
        return runCatching {
            val o = JSONObject(payloadJson)
            listOf("order_id", "razorpay_order_id", "order", "subscription_id", "razorpay_subscription_id")
                .firstNotNullOfOrNull { key -> o.optString(key).takeIf { it.isNotBlank() } }
        }.getOrNull()
    }

    /**
     * If the unresolved checkout shows the backoff dialog, the press is consumed, and choosing to
     * continue leaves the page as it is. Otherwise the web history is walked back first. Only at
     * its start does the activity finish with user_back, which still goes through finishWith's
     * recovery dialog.
     */
    @Deprecated("Deprecated in Android framework; retained for minSdk compatibility")
    override fun onBackPressed() {
        // An unresolved checkout first offers the backoff dialog.
        if (!resolved && app.telnetia.conversion.TelnetiaConversionEngine.showCheckoutBackoffDialog(
                this,
                currentPlanId(),
                { /* user chose to continue paying */ },
                { openPlansAndClose("back_to_plans") },
                { finishWith(Activity.RESULT_CANCELED, "user_back_confirmed", allowBackoff = false) }
            )
        ) return

        if (webView.canGoBack()) webView.goBack()
        else finishWith(Activity.RESULT_CANCELED, "user_back")
    }

    /**
     * Records abandonment only when the activity goes away without a result, and not for a
     * configuration change such as rotation.
     */
    override fun onDestroy() {
        if (!resolved && !isChangingConfigurations) {
            runCatching { app.telnetia.analytics.BehaviorTracker.checkoutAbandoned(currentPlanId()) }
            runCatching { app.telnetia.conversion.WhatsAppConversion.rememberPaymentDrop(this, currentPlanId(), "checkout_closed") }
            runCatching { app.telnetia.conversion.TelnetiaConversionEngine.onPaymentResult(this, false, "checkout_closed", null) }
        }
        // Removes the bridge before the WebView is destroyed; each step is wrapped so one failure
        // doesn't skip super.onDestroy.
        runCatching { webView.removeJavascriptInterface("TelnetiaBridge") }
        runCatching { webView.destroy() }
        super.onDestroy()
    }
}
