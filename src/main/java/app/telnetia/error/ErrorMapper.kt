package app.telnetia.error

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.Response

/**
 * Maps raw throwables and HTTP response codes to structured, user-facing error objects.
 */
object ErrorMapper {

    /**
     * Result returned by both mapping functions. userMessage is display text, technicalReason
     * starts with the caller's context label and embeds the raw message or error body, and
     * errorCode is a short stable key. httpStatus stays null in every result from fromThrowable
     * and holds the response code in every result from fromResponse.
     */
    data class MappedError(
        val userMessage: String,
        val technicalReason: String,
        val action: RetryAction,
        val creditsCharged: Boolean,
        val httpStatus: Int? = null,
        val errorCode: String
    )

    /**
     * Singleton cases telling the UI which recovery step to offer. Because the class is sealed, a
     * when over it can be exhaustive without an else branch.
     */
    sealed class RetryAction {
        object Retry : RetryAction()
        object WaitAndRetry : RetryAction()
        object BuyCredits : RetryAction()
        object SignIn : RetryAction()
        object ReconnectPermission : RetryAction()
        object PickDifferentFile : RetryAction()
        object WaitForNetwork : RetryAction()
        object None : RetryAction()
    }

    /**
     * Classifies a throwable by trying the branches top to bottom and returning the first match,
     * so order decides overlaps: exception types first, then substrings of the message. A null
     * message fails every substring test, so it can only match a type check or the final fallback.
     * creditsCharged echoes chargedBeforeFailure only in the timeout, IOException and fallback
     * cases; every other branch reports false.
     */
    fun fromThrowable(
        t: Throwable,
        context: String = "unknown",
        chargedBeforeFailure: Boolean = false
    ): MappedError = when {
        // Must come before the IOException branch because SocketTimeoutException is an IOException
        // subclass. Any throwable whose message contains "timeout" in any case also lands here,
        // e.g. an IllegalStateException("Read Timeout").
        t is SocketTimeoutException || t.message?.contains("timeout", ignoreCase = true) == true ->
            MappedError(
                userMessage = "Server didn't respond in time. Your credits were not charged. Try again.",
                technicalReason = "$context: SocketTimeoutException (${t.message.orEmpty()})",
                action = RetryAction.Retry,
                creditsCharged = chargedBeforeFailure,
                errorCode = "network_timeout"
            )
        // UnknownHostException is also an IOException, so it must be tested before the generic
        // IOException branch to get its own network_down code.
        t is UnknownHostException ->
            MappedError(
                userMessage = "No internet connection. Reconnect and try again — your credits were not charged.",
                technicalReason = "$context: UnknownHostException (${t.message.orEmpty()})",
                action = RetryAction.WaitForNetwork,
                creditsCharged = false,
                errorCode = "network_down"
            )
        // Catches the IOException subclasses not matched above. Their messages are never tested
        // against the status-code substrings further down.
        t is IOException ->
            MappedError(
                userMessage = "Connection problem. Retry when the network is stable.",
                technicalReason = "$context: IOException (${t.message.orEmpty()})",
                action = RetryAction.WaitForNetwork,
                creditsCharged = chargedBeforeFailure,
                errorCode = "io_error"
            )
        // Decided by type alone, so a SecurityException never reaches the message-based branches.
        t is SecurityException ->
            MappedError(
                userMessage = "Audio access was removed. Reconnect to continue.",
                technicalReason = "$context: SecurityException (${t.message.orEmpty()})",
                action = RetryAction.ReconnectPermission,
                creditsCharged = false,
                errorCode = "permission_revoked"
            )
        // Plain substring test: any message containing "401" anywhere matches. Because this sits
        // above the 402, 413 and 415 checks, a message that mentions both "401" and "413" maps to
        // auth_expired.
        t.message?.contains("Please log in", ignoreCase = true) == true ||
            t.message?.contains("401") == true ->
            MappedError(
                userMessage = "Your session expired. Please sign in again to continue.",
                technicalReason = "$context: 401 unauthorized (${t.message.orEmpty()})",
                action = RetryAction.SignIn,
                creditsCharged = false,
                errorCode = "auth_expired"
            )
        // Checked before the size and format rules, so "insufficient" wins over "too large" when a
        // message contains both.
        t.message?.contains("insufficient", ignoreCase = true) == true ||
            t.message?.contains("402") == true ->
            MappedError(
                userMessage = "Not enough credits to process this file. Add credits to continue.",
                technicalReason = "$context: 402 insufficient credits (${t.message.orEmpty()})",
                action = RetryAction.BuyCredits,
                creditsCharged = false,
                errorCode = "wallet_low"
            )
        // Matches on the wording or on the digits "413". The result has the same errorCode as the
        // 413 case in fromResponse.
        t.message?.contains("too large", ignoreCase = true) == true ||
            t.message?.contains("413") == true ->
            MappedError(
                userMessage = "This audio file is too large for the server. Try a shorter clip.",
                technicalReason = "$context: 413 payload too large (${t.message.orEmpty()})",
                action = RetryAction.PickDifferentFile,
                creditsCharged = false,
                errorCode = "file_too_large"
            )
        // The "unsupported" test ignores case, so a message like "Unsupported codec" also maps
        // here.
        t.message?.contains("unsupported", ignoreCase = true) == true ||
            t.message?.contains("415") == true ->
            MappedError(
                userMessage = "Audio format not supported. Use mp3, m4a, wav, or ogg.",
                technicalReason = "$context: 415 unsupported media type (${t.message.orEmpty()})",
                action = RetryAction.PickDifferentFile,
                creditsCharged = false,
                errorCode = "unsupported_format"
            )
        // Only reached when none of the auth, credit, size or format substrings matched.
        t.message?.contains("file not found", ignoreCase = true) == true ||
            t.message?.contains("could not be opened", ignoreCase = true) == true ->
            MappedError(
                userMessage = "Audio file is no longer available on this device.",
                technicalReason = "$context: file gone (${t.message.orEmpty()})",
                action = RetryAction.PickDifferentFile,
                creditsCharged = false,
                errorCode = "file_gone"
            )
        // "HTTP 5" is case-sensitive while "server" is not, so a message like "Server closed
        // stream" maps to server_busy. As the last message test, it yields to all the more
        // specific ones above.
        t.message?.contains("HTTP 5") == true || t.message?.contains("server", ignoreCase = true) == true ->
            MappedError(
                userMessage = "Server is busy. Credits were refunded — please try again in a moment.",
                technicalReason = "$context: 5xx server error (${t.message.orEmpty()})",
                action = RetryAction.WaitAndRetry,
                creditsCharged = false,
                errorCode = "server_busy"
            )
        else ->
            MappedError(
                userMessage = "Something went wrong. Try again — credits were not charged.",
                technicalReason = "$context: ${t.javaClass.simpleName}(${t.message.orEmpty()})",
                action = RetryAction.Retry,
                creditsCharged = chargedBeforeFailure,
                errorCode = "unknown"
            )
    }

    /**
     * Maps a Retrofit response by its status code alone; the error body is only copied into
     * technicalReason and never affects which case is chosen. A 2xx code matches no specific case
     * and falls through to the generic else branch.
     */
    fun <T> fromResponse(
        resp: Response<T>,
        context: String = "unknown",
        chargedBeforeFailure: Boolean = false
    ): MappedError {
        val code = resp.code()
        // Reading the error body as a string consumes its stream. Any failure while reading is
        // swallowed and the body becomes null, which string interpolation renders as the text
        // "null" in technicalReason.
        val errBody = try {
            resp.errorBody()?.string()
        } catch (_: Throwable) { null }
        // Arguments are passed by position in MappedError's field order: userMessage,
        // technicalReason, action, creditsCharged, httpStatus, errorCode.
        return when {
            code == 400 -> MappedError(
                "Request was rejected by the server. No credits charged.",
                "$context: 400 Bad Request: $errBody",
                RetryAction.Retry, false, 400, "bad_request"
            )
            code == 401 -> MappedError(
                "Your session expired. Please sign in again.",
                "$context: 401 Unauthorized: $errBody",
                RetryAction.SignIn, false, 401, "auth_expired"
            )
            code == 402 -> MappedError(
                "Not enough credits. Add credits to continue.",
                "$context: 402 Payment Required: $errBody",
                RetryAction.BuyCredits, false, 402, "wallet_low"
            )
            code == 403 -> MappedError(
                "Access denied. If this is unexpected, sign out and back in.",
                "$context: 403 Forbidden: $errBody",
                RetryAction.SignIn, false, 403, "forbidden"
            )
            // Along with the else branch, one of only two response cases that passes
            // chargedBeforeFailure through instead of reporting false.
            code == 404 -> MappedError(
                "We couldn't find that record on the server.",
                "$context: 404 Not Found: $errBody",
                RetryAction.None, chargedBeforeFailure, 404, "not_found"
            )
            code == 409 -> MappedError(
                "This file is already being processed.",
                "$context: 409 Conflict: $errBody",
                RetryAction.None, false, 409, "duplicate_job"
            )
            code == 413 -> MappedError(
                "Audio file is too large for the server. Try a shorter clip.",
                "$context: 413 Payload Too Large: $errBody",
                RetryAction.PickDifferentFile, false, 413, "file_too_large"
            )
            code == 415 -> MappedError(
                "Audio format not supported. Use mp3, m4a, wav, or ogg.",
                "$context: 415 Unsupported Media Type: $errBody",
                RetryAction.PickDifferentFile, false, 415, "unsupported_format"
            )
            code == 422 -> MappedError(
                "Server rejected this request. No credits charged.",
                "$context: 422 Unprocessable Entity: $errBody",
                RetryAction.Retry, false, 422, "unprocessable"
            )
            code == 429 -> MappedError(
                "Too many requests. Wait a moment and try again.",
                "$context: 429 Too Many Requests: $errBody",
                RetryAction.WaitAndRetry, false, 429, "rate_limited"
            )
            // The actual code is kept in httpStatus, e.g. 503 gives httpStatus 503, while
            // errorCode "server_busy" is shared by the whole range. Any other unmatched code
            // reaches the else branch, whose errorCode embeds the number, e.g. 408 yields
            // "http_408".
            code in 500..599 -> MappedError(
                "Server is having trouble. Credits weren't charged — retry shortly.",
                "$context: $code server error: $errBody",
                RetryAction.WaitAndRetry, false, code, "server_busy"
            )
            else -> MappedError(
                "Unexpected server response. Try again — credits weren't charged.",
                "$context: HTTP $code: $errBody",
                RetryAction.Retry, chargedBeforeFailure, code, "http_$code"
            )
        }
    }
}
