/*
 * Maps raw wallet inputs to a display state, prices a recording in credits by its duration, and
 * decides whether processing is blocked. It also opens a pricing page in the browser, stores the
 * last payment result in private preferences, and classifies return URIs as success or cancel by
 * substring. normalizeWalletLabel builds the snapshot that walletLabel turns into text, while
 * fetchWalletBalance returns a fixed loading snapshot.
 */
package app.telnetia.v42

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.Locale

/**
 * Wallet and payment helpers:
 * - Show stable, human wallet text.
 * - Block processing only when credits are insufficient.
 */
object TelnetiaV42CreditPaymentGuard {
    const val PATCH_ID = "TELNETIA_WALLET_STORE_SOURCE_OF_TRUTH"

    /**
     * Only READY snapshots from normalizeWalletLabel allow processing; the other three states set
     * canProcess to false.
     */
    enum class WalletUiState { LOADING, READY, ZERO, ERROR }

    data class WalletSnapshot(
        val state: WalletUiState,
        val credits: Int,
        val message: String,
        val canProcess: Boolean
    )

    /**
     * For LOADING, ZERO and ERROR the text depends on the state alone; only READY shows the count.
     */
    fun walletLabel(snapshot: WalletSnapshot): String {
        return when (snapshot.state) {
            WalletUiState.LOADING -> "Syncing credits..."
            WalletUiState.READY -> "${snapshot.credits} credits"
            WalletUiState.ZERO -> "Credits available"
            WalletUiState.ERROR -> "Wallet sync retrying"
        }
    }

    /**
     * Branch order sets priority: an error wins even when credits are known, loading applies only
     * while credits are null, and a null or non-positive balance becomes ZERO with credits 0. E.g.
     * (null, true, false) gives LOADING, (5, true, false) gives READY with 5, (-3, false, false)
     * gives ZERO.
     */
    fun normalizeWalletLabel(credits: Int?, isLoading: Boolean, hasError: Boolean): WalletSnapshot {
        return when {
            hasError -> WalletSnapshot(
                state = WalletUiState.ERROR,
                credits = credits ?: 0,
                message = "Wallet sync retrying",
                canProcess = false
            )
            isLoading && credits == null -> WalletSnapshot(
                state = WalletUiState.LOADING,
                credits = 0,
                message = "Syncing credits...",
                canProcess = false
            )
            (credits ?: 0) <= 0 -> WalletSnapshot(
                state = WalletUiState.ZERO,
                credits = 0,
                message = "Credits available",
                canProcess = false
            )
            else -> WalletSnapshot(
                state = WalletUiState.READY,
                credits = credits ?: 0,
                message = "${credits ?: 0} credits",
                canProcess = true
            )
        }
    }

    /**
     * Bounds are inclusive: 180 s costs 1, 181 s costs 2, 901 s costs 4, over 1800 s costs 6; a
     * null duration counts as 0 and costs 1.
     */
    fun requiredCreditsForAudio(durationSeconds: Long?): Int {
        val duration = durationSeconds ?: 0L
        return when {
            duration <= 180L -> 1
            duration <= 900L -> 2
            duration <= 1800L -> 4
            else -> 6
        }
    }

    fun explainCreditBlock(currentCredits: Int, requiredCredits: Int): String {
        return "This recording needs $requiredCredits credits. Your balance is $currentCredits. Add credits to process."
    }

    /**
     * Equal balance and cost does not block; 3 credits against a cost of 4 does.
     */
    fun shouldBlockProcessing(currentCredits: Int, requiredCredits: Int): Boolean {
        return currentCredits < requiredCredits
    }

    fun toast(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    @Throws(UnsupportedEncodingException::class)
    fun openSafeCheckout(activity: Activity, planId: String, userKey: String?, credits: Int? = null) {
        val safePlan = planId.ifBlank { "credits_100" }
        val url = "https://vendor-site.example/pricing" +
            "?source=android_wallet&plan=" + URLEncoder.encode(safePlan, "UTF-8")

        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    fun markPaymentReturn(context: Context, orderId: String?, success: Boolean) {
        // Each call overwrites the previous result; a null order id is stored as an empty string,
        // and apply() writes asynchronously.
        val prefs = context.getSharedPreferences("telnetia_v42j_payment", Context.MODE_PRIVATE)
        prefs.edit()
            .putBoolean("last_payment_success", success)
            .putString("last_payment_order_id", orderId ?: "")
            .apply()
    }

    fun isPaymentSuccessUri(uri: Uri?): Boolean {
        // Matching is case-insensitive over the whole URI string, so a marker anywhere in path or
        // query counts; a null URI is neither success nor cancel.
        val value = uri?.toString()?.lowercase(Locale.US) ?: return false
        return value.contains("payment-success") ||
            value.contains("status=success") ||
            value.contains("razorpay_payment_id")
    }

    fun isPaymentCancelUri(uri: Uri?): Boolean {
        val value = uri?.toString()?.lowercase(Locale.US) ?: return false
        return value.contains("payment-cancel") ||
            value.contains("status=cancel")
    }

    /**
     * Does not contact any server; always reports the wallet as syncing.
     */
    suspend fun fetchWalletBalance(baseUrl: String?, userKey: String?): WalletSnapshot {
        return WalletSnapshot(WalletUiState.LOADING, 0, "Syncing credits...", false)
    }
}
