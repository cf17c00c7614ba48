/*
 * Turns failures into UiError values that a screen can render directly: a stable code, user-facing
 * copy, a technical reason, whether to offer retry, an optional action label and a credit status.
 * map classifies a thrown exception by its type, and fromHttp classifies a backend status code.
 * The no-argument factories give fixed errors for conditions detected locally. Every path returns
 * a UiError and none throws. Only the FileNotFoundException branch, HTTP 402, HTTP 409 and
 * duplicateJob set creditChargedStatus to NOT_CHARGED; all other results keep the UNKNOWN default.
 */
package app.telnetia.runtime

import android.database.sqlite.SQLiteException
import java.io.FileNotFoundException
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlin.jvm.JvmStatic
import org.json.JSONException

/**
 * Maps a `Throwable` (or an HTTP response) to a [UiError] carrying user-facing copy, a stable
 * code and a technical reason.
 */
object TelnetiaErrorMapper {

    /** What happened to the user's credit balance for the operation that produced this error. */
    enum class CreditStatus {
        /** We couldn't tell, or the call surface didn't track credits. */
        UNKNOWN,
        /** No credits were charged. */
        NOT_CHARGED,
        /** A reservation was made and then released. */
        RESERVED_RELEASED,
        /** A reservation was made and a refund is pending. */
        REFUND_PENDING,
        /** Credits were debited. */
        DEBITED,
    }

    /** Error ready to render. */
    data class UiError(
        val code: String,
        val userMessage: String,
        val technicalReason: String,
        val retryAvailable: Boolean,
        val actionLabel: String?,
        val creditChargedStatus: CreditStatus = CreditStatus.UNKNOWN,
    )

    /** Map an arbitrary throwable. Best-effort: anything unknown collapses to UNKNOWN. */
    @JvmStatic
    fun map(t: Throwable?): UiError {
        /**
         * A null input still yields a renderable error, with reason "unknown: null throwable".
         */
        if (t == null) return unknown("null throwable")
        /**
         * Branch order matters because `is` also matches subclasses. UnknownHostException,
         * SocketTimeoutException and FileNotFoundException are all IOExceptions, so each must sit
         * above the IOException branch or it would be reported as NET_IO. The IOException branch
         * uses simpleName because it covers many subclasses, and any type not listed, such as an
         * ArithmeticException, falls to unknown.
         */
        return when (t) {
            is UnknownHostException -> UiError(
                code = "NET_NO_INTERNET",
                userMessage = "You're offline. Check your connection and try again.",
                technicalReason = "UnknownHostException: ${t.message ?: ""}",
                retryAvailable = true, actionLabel = "Retry",
            )
            is SocketTimeoutException -> UiError(
                code = "NET_TIMEOUT",
                userMessage = "The server took too long to respond. Try again in a moment.",
                technicalReason = "SocketTimeoutException: ${t.message ?: ""}",
                retryAvailable = true, actionLabel = "Retry",
            )
            is FileNotFoundException -> UiError(
                code = "FILE_MISSING",
                userMessage = "This audio file is no longer available on your device.",
                technicalReason = "FileNotFoundException: ${t.message ?: ""}",
                retryAvailable = false, actionLabel = null,
                creditChargedStatus = CreditStatus.NOT_CHARGED,
            )
            is IOException -> UiError(
                code = "NET_IO",
                userMessage = "Network error. Please check your connection.",
                technicalReason = "${t.javaClass.simpleName}: ${t.message ?: ""}",
                retryAvailable = true, actionLabel = "Retry",
            )
            is JSONException -> UiError(
                code = "PARSE_JSON",
                userMessage = "We received an unexpected response from Telnetia. Please try again.",
                technicalReason = "JSONException: ${t.message ?: ""}",
                retryAvailable = true, actionLabel = "Retry",
            )
            is SQLiteException -> UiError(
                code = "DB_SQLITE",
                userMessage = "Couldn't read local data. Restart the app and try again.",
                technicalReason = "SQLiteException: ${t.message ?: ""}",
                retryAvailable = false, actionLabel = null,
            )
            is SecurityException -> UiError(
                code = "PERM_DENIED",
                userMessage = "Permission was revoked. Tap to grant access again.",
                technicalReason = "SecurityException: ${t.message ?: ""}",
                retryAvailable = true, actionLabel = "Grant",
            )
            is IllegalStateException -> UiError(
                code = "STATE_BAD",
                userMessage = "Something went wrong. Please try again.",
                technicalReason = "IllegalStateException: ${t.message ?: ""}",
                retryAvailable = true, actionLabel = "Retry",
            )
            is IndexOutOfBoundsException -> UiError(
                code = "BOUNDS",
                userMessage = "Couldn't display that item. Please try again.",
                technicalReason = "IndexOutOfBoundsException: ${t.message ?: ""}",
                retryAvailable = true, actionLabel = "Retry",
            )
            is ClassCastException -> UiError(
                code = "CAST",
                userMessage = "Something went wrong loading this screen.",
                technicalReason = "ClassCastException: ${t.message ?: ""}",
                retryAvailable = false, actionLabel = null,
            )
            is NullPointerException -> UiError(
                code = "NPE",
                userMessage = "Something went wrong. Please try again.",
                technicalReason = "NullPointerException: ${t.message ?: ""}",
                retryAvailable = true, actionLabel = "Retry",
            )
            else -> unknown("${t.javaClass.simpleName}: ${t.message ?: ""}")
        }
    }

    /** Map a backend HTTP status + body to an error. */
    @JvmStatic
    @JvmOverloads
    fun fromHttp(status: Int, body: String? = null): UiError {
        // The body is cut to its first 200 characters, so a 5,000-character error page adds only
        // 200 to technicalReason; a null body becomes an empty string. Only the 400, 402, 422, 5xx
        // and fallback branches include it.
        val brief = body?.take(200) ?: ""
        return when {
            // Any 2xx status still returns a UiError, with code OK, no retry and no action, so
            // callers must check the code before showing it as a failure.
            status in 200..299 -> UiError("OK", "Success", "HTTP $status", false, null)
            // Exact status checks come before the 5xx range and the fallback, so a code listed
            // here is never treated as a generic HTTP error.
            status == 400 -> UiError(
                code = "HTTP_400",
                userMessage = "We couldn't process that request.",
                technicalReason = "HTTP 400 body=$brief",
                retryAvailable = false, actionLabel = null,
            )
            // An expired session can be fixed by signing in again, so 401 offers retry with a
            // "Sign in" action, while 403 below offers neither.
            status == 401 -> UiError(
                code = "AUTH_EXPIRED",
                userMessage = "Your session expired. Please sign in again.",
                technicalReason = "HTTP 401",
                retryAvailable = true, actionLabel = "Sign in",
            )
            // The server refused before processing, so the credit status is NOT_CHARGED, and "Top
            // up" is offered as the way forward.
            status == 402 -> UiError(
                code = "CREDITS_LOW",
                userMessage = "Not enough credits to process this audio.",
                technicalReason = "HTTP 402 body=$brief",
                retryAvailable = true, actionLabel = "Top up",
                creditChargedStatus = CreditStatus.NOT_CHARGED,
            )
            status == 403 -> UiError(
                code = "AUTH_FORBIDDEN",
                userMessage = "You don't have access to this resource.",
                technicalReason = "HTTP 403",
                retryAvailable = false, actionLabel = null,
            )
            status == 404 -> UiError(
                code = "NOT_FOUND",
                userMessage = "That item isn't available anymore.",
                technicalReason = "HTTP 404",
                retryAvailable = false, actionLabel = null,
            )
            // Gives the same code, message and action as duplicateJob; only technicalReason ("HTTP
            // 409" versus "local dedupe hit") shows whether the server or the client detected the
            // duplicate.
            status == 409 -> UiError(
                code = "DUPLICATE_JOB",
                userMessage = "This audio is already in your queue.",
                technicalReason = "HTTP 409",
                retryAvailable = false, actionLabel = "View queue",
                creditChargedStatus = CreditStatus.NOT_CHARGED,
            )
            // A file that is too large will fail again unchanged, so no retry is offered.
            status == 413 -> UiError(
                code = "FILE_TOO_LARGE",
                userMessage = "This audio file is too large to upload.",
                technicalReason = "HTTP 413",
                retryAvailable = false, actionLabel = null,
            )
            // 422 keeps the body because it may name the rejected property, which the fixed user
            // message does not.
            status == 422 -> UiError(
                code = "VALIDATION",
                userMessage = "Something about that audio isn't supported. Try a different file.",
                technicalReason = "HTTP 422 body=$brief",
                retryAvailable = false, actionLabel = null,
            )
            // 429 offers retry but applies no delay itself; any waiting is left to the caller.
            status == 429 -> UiError(
                code = "RATE_LIMITED",
                userMessage = "Too many requests. Please wait a moment.",
                technicalReason = "HTTP 429",
                retryAvailable = true, actionLabel = "Retry",
            )
            // Any 5xx status maps here, with the actual status kept in technicalReason. Statuses
            // that match no branch, for example 302, 418 or 0, reach the fallback, which still
            // offers retry.
            status in 500..599 -> UiError(
                code = "SERVER_ERROR",
                userMessage = "Telnetia is having trouble right now. Try again shortly.",
                technicalReason = "HTTP $status body=$brief",
                retryAvailable = true, actionLabel = "Retry",
            )
            else -> UiError(
                code = "HTTP_UNKNOWN",
                userMessage = "Couldn't reach Telnetia. Please try again.",
                technicalReason = "HTTP $status body=$brief",
                retryAvailable = true, actionLabel = "Retry",
            )
        }
    }

    /**
     * Delegates to fromHttp with no body, so the reason reads "HTTP 402 body=" and the credit
     * status is NOT_CHARGED.
     */
    @JvmStatic fun insufficientCredits(): UiError = fromHttp(402)

    /**
     * Uses code PERM_REVOKED, distinct from the PERM_DENIED that map returns for a
     * SecurityException, though both offer "Grant".
     */
    @JvmStatic
    fun permissionRevoked(): UiError = UiError(
        code = "PERM_REVOKED",
        userMessage = "Audio access was revoked. Grant it to keep using Telnetia.",
        technicalReason = "user revoked permission",
        retryAvailable = true, actionLabel = "Grant",
    )

    /**
     * The reason text refers to an allowlist that is not held or checked in this object.
     */
    @JvmStatic
    fun unsupportedAudio(): UiError = UiError(
        code = "UNSUPPORTED_AUDIO",
        userMessage = "This audio format isn't supported.",
        technicalReason = "format not in allowlist",
        retryAvailable = false, actionLabel = null,
    )

    /**
     * Retry is off and there is no action label because the message says the file will start later
     * without further user input.
     */
    @JvmStatic
    fun queueBusy(): UiError = UiError(
        code = "QUEUE_BUSY",
        userMessage = "Telnetia is already working on another file. We'll start this one when it's ready.",
        technicalReason = "queue at capacity",
        retryAvailable = false, actionLabel = null,
    )

    /**
     * Mirrors the HTTP 409 result so the UI shows one duplicate message wherever the duplicate was
     * detected.
     */
    @JvmStatic
    fun duplicateJob(): UiError = UiError(
        code = "DUPLICATE_JOB",
        userMessage = "This audio is already in your queue.",
        technicalReason = "local dedupe hit",
        retryAvailable = false, actionLabel = "View queue",
        creditChargedStatus = CreditStatus.NOT_CHARGED,
    )

    /**
     * Shared fallback for null and unmatched throwables; the reason gets an "unknown: " prefix,
     * for example "unknown: ArithmeticException: / by zero".
     */
    private fun unknown(reason: String): UiError = UiError(
        code = "UNKNOWN",
        userMessage = "Something went wrong. Please try again.",
        technicalReason = "unknown: $reason",
        retryAvailable = true, actionLabel = "Retry",
    )
}
