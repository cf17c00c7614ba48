/*
 * Watches each OkHttp response in the chain. When a successful one comes from a payment, job,
 * call, audio-sync, auth or referral endpoint, it calls WalletRefresher.nudgeFastPoll. The
 * response is returned untouched.
 */
package app.telnetia.wallet

import okhttp3.Interceptor
import okhttp3.Response

class WalletAutoRefreshInterceptor : Interceptor {

    companion object {
        private val TRIGGER_PATHS = listOf(
            "/api/payments/razorpay/verify",
            "/api/payments/status/",
            "/api/mobile/jobs/confirm",
            "/api/mobile/jobs/next",
            "/api/call/upload",
            "/api/call/status/",
            "/api/mobile/audio/candidates/sync",
            "/api/auth/login",
            "/api/auth/signup",
            "/api/auth/google",
            "/api/referral/apply"
        )
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        if (response.isSuccessful) {
            val path = request.url.encodedPath
            // The match is by substring, so entries ending in a slash also match any ID that
            // follows them.
            if (TRIGGER_PATHS.any { path.contains(it) }) {
                WalletRefresher.nudgeFastPoll()
            }
        }
        return response
    }
}
