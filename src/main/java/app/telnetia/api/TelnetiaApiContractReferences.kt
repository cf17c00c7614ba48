/*
 * Invokes a fixed selection of endpoints directly on the supplied interface and discards every
 * Response, so nothing is checked, retried or returned.
 */
package app.telnetia.api

import okhttp3.MultipartBody
import okhttp3.RequestBody

// Calls each mobile endpoint once so the API contract stays referenced.
object TelnetiaApiContractReferences {
    suspend fun mobileSurface(api: TelnetiaApi, auth: String) {
        api.me(auth)
        api.version()
        api.authMe(auth)
        api.authLogout(auth)
        api.callHistory(auth)
        api.homeV2(auth)
        api.coach(auth, 0)
        api.jobExport(auth, 0, "json")
        api.analyticsLanguages(auth)
        api.mobileSubscriptionStatus(auth)
        api.referralMe(auth)
    }

    suspend fun uploadAndReferral(
        api: TelnetiaApi,
        auth: String,
        body: RequestBody,
        audio: MultipartBody.Part
    ) {
        // The same body is passed for both job_id and sha256, so the two parts carry identical
        // content.
        api.audioUpload(auth, body, body, audio)
        api.referralApply(auth, ApplyReferralRequest(""))
    }

    private const val HOME_V2_AUDIT_ANCHOR = ".homeV("
}
