package app.telnetia.api

import app.telnetia.util.TelnetiaDomain
import com.squareup.moshi.Moshi
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import java.util.concurrent.TimeUnit

/**
 * The app's Retrofit client for [TelnetiaApi]. Its paths are relative (`api/...`), so the base URL
 * is [TelnetiaDomain.API_BASE_URL] with a trailing '/'. Moshi finds the checked-in
 * `*JsonAdapter` classes through `@JsonClass`, so no reflection adapter is needed.
 */
object ApiClient {

    /** Uploads and transcription answer slowly, hence the long read and write timeouts. */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .writeTimeout(180, TimeUnit.SECONDS)
        .build()

    val api: TelnetiaApi = Retrofit.Builder()
        .baseUrl(TelnetiaDomain.API_BASE_URL.trimEnd('/') + "/")
        .client(http)
        .addConverterFactory(MoshiConverterFactory.create(Moshi.Builder().build()))
        .build()
        .create(TelnetiaApi::class.java)

    /**
     * The whole Authorization header value for a stored token: "Bearer <token>", or "" when there
     * is no token (callers treat a blank header as signed out).
     */
    fun authHeader(token: String?): String =
        if (token.isNullOrBlank()) "" else "Bearer ${token.trim()}"
}
