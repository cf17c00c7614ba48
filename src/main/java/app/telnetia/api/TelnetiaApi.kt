/*
 * Retrofit declarations of the HTTP endpoints for auth, call upload and results, home screens,
 * analytics, referrals, transcription, export and subscription status. Each suspend function
 * returns the raw Retrofit Response, so callers must check the status code and null body
 * themselves rather than expect an exception on an HTTP error. Authenticated calls take the full
 * Authorization header value as a string; signup, login, Google sign-in and version send no such
 * header.
 */
package app.telnetia.api

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

interface TelnetiaApi {
    @POST("api/auth/signup")
    suspend fun authSignup(@Body body: SignupRequest): Response<AuthResponse>

    @POST("api/auth/login")
    suspend fun authLogin(@Body body: LoginRequest): Response<AuthResponse>

    @POST("api/auth/google")
    suspend fun authGoogle(@Body body: GoogleSignInRequest): Response<GoogleSignInResponse>

    @POST("api/auth/logout")
    suspend fun authLogout(@Header("Authorization") auth: String): Response<AuthResponse>

    @GET("api/auth/me")
    suspend fun authMe(@Header("Authorization") auth: String): Response<AuthResponse>

    @GET("api/mobile/me")
    suspend fun me(@Header("Authorization") auth: String): Response<UserResponse>

    @GET("api/mobile/version")
    suspend fun version(): Response<VersionResponse>

    /**
     * The unnamed part must already carry its own form name and content type, since Retrofit takes
     * a MultipartBody.Part as built.
     */
    @Multipart
    @POST("api/call/upload")
    suspend fun callUpload(
        @Header("Authorization") auth: String,
        @Part audio: MultipartBody.Part,
    ): Response<CallUploadResponse>

    /**
     * The Long id is substituted into the path, so id 42 requests api/call/status/42.
     */
    @GET("api/call/status/{id}")
    suspend fun callStatus(
        @Header("Authorization") auth: String,
        @Path("id") id: Long,
    ): Response<CallStatusResponse>

    @GET("api/call/result/{id}")
    suspend fun callResult(
        @Header("Authorization") auth: String,
        @Path("id") id: Long,
    ): Response<CallResultResponse>

    @GET("api/call/history")
    suspend fun callHistory(@Header("Authorization") auth: String): Response<CallHistoryResponse>

    @GET("api/mobile/v2/home")
    suspend fun homeV2(@Header("Authorization") auth: String): Response<HomeV2Response>

    /**
     * Returns an undecoded ResponseBody, so the caller parses the content itself and must close
     * the body.
     */
    @GET("api/mobile/coach/{id}")
    suspend fun coach(@Header("Authorization") auth: String, @Path("id") id: Long): Response<ResponseBody>

    /**
     * Kotlin fills days with 30 when omitted, giving a query of ?days=30, and the reply is decoded
     * as a JSON array of days.
     */
    @GET("api/mobile/analytics/me/timeseries")
    suspend fun analyticsTimeseries(@Header("Authorization") auth: String, @Query("days") days: Int = 30): Response<List<AnalyticsTimeseriesDay>>

    @GET("api/mobile/analytics/me")
    suspend fun analyticsMe(@Header("Authorization") auth: String): Response<AnalyticsMeResponse>

    @GET("api/mobile/analytics/me/languages")
    suspend fun analyticsLanguages(@Header("Authorization") auth: String): Response<AnalyticsLanguagesResponse>

    @POST("api/referral/apply")
    suspend fun referralApply(@Header("Authorization") auth: String, @Body body: ApplyReferralRequest): Response<ApplyReferralResponse>

    @GET("api/referral/me")
    suspend fun referralMe(@Header("Authorization") auth: String): Response<ReferralMeResponse>

    /**
     * job_id and sha256 are sent as separate named form parts built by the caller from
     * RequestBody, next to a file part that names itself.
     */
    @Multipart
    @POST("api/mobile/audio/upload")
    suspend fun audioUpload(
        @Header("Authorization") auth: String,
        @Part("job_id") jobId: RequestBody,
        @Part("sha256") sha256: RequestBody,
        @Part file: MultipartBody.Part
    ): Response<AudioUploadResponse>

    /**
     * Every text field travels as its own named RequestBody part, so the caller formats duration
     * and the summary flag as strings before the call.
     */
    @Multipart
    @POST("api/mobile/transcribe")
    suspend fun transcribe(
        @Header("Authorization") auth: String,
        @Part audio: MultipartBody.Part,
        @Part("source") source: RequestBody,
        @Part("source_path") sourcePath: RequestBody,
        @Part("duration_seconds") duration: RequestBody,
        @Part("generate_summary") generateSummary: RequestBody,
    ): Response<TranscribeResponse>

    @GET("api/mobile/home")
    suspend fun home(
        @Header("Authorization") auth: String,
    ): Response<HomeResponse>

    @GET("api/mobile/transcript/{id}")
    suspend fun getTranscriptDetail(
        @Header("Authorization") auth: String,
        @Path("id") id: Long,
    ): Response<TranscriptDetailResponse>

    @Streaming
    @GET("api/mobile/jobs/{job_id}/export")
    suspend fun jobExport(
        @Header("Authorization") auth: String,
        @Path("job_id") jobId: Long,
        @Query("format") format: String,
    ): Response<ResponseBody>

    @GET("api/mobile/subscription/status")
    suspend fun mobileSubscriptionStatus(@Header("Authorization") auth: String): Response<MobileBillingStatusResponse>

}
