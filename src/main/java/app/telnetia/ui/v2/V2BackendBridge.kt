package app.telnetia.ui.v2

/**
 * Maps API/network failures to short, user-facing copy.
 */
fun V2BackendBridge.Outcome.Err.userMessage(): String {
    // First match wins, so the status codes above take precedence over message text; a 422 whose
    // message mentions "sync" shows the syncing text.
    return when {
        code == 401 -> "Please log in again."
        code == 402 -> "Not enough credits. Top up to continue."
        code == 403 -> "This action isn't allowed."
        code == 404 -> "Not found on server."
        code == 408 || code == 504 -> "Request timed out. Try again."
        message.contains("candidate", ignoreCase = true) ||
            message.contains("sync", ignoreCase = true) ||
            message.contains("Selected audio", ignoreCase = true) -> "Syncing selected audio..."

        code == 422 ->
            "Some selected audio was invalid. Scan again, then process."
        code == 429 -> "Too many requests. Please wait a moment."
        code in 500..599 -> "Audiora server hiccup. Please try again."
        // Zero or negative means no HTTP status was received.
        code <= 0 -> "Couldn't reach Audiora. Check your connection."

        // Keyword fallbacks only see codes not matched above, e.g. 400 or 409.
        message.contains("credit", ignoreCase = true) -> "Not enough credits. Top up to continue."
        message.contains("auth", ignoreCase = true) ||
            message.contains("login", ignoreCase = true) -> "Please log in again."

        message.contains("timeout", ignoreCase = true) -> "Request timed out. Try again."
        message.contains("network", ignoreCase = true) ||
            message.contains("connect", ignoreCase = true) ||
            message.contains("UnknownHost", ignoreCase = true) -> "Couldn't reach Audiora. Check your connection."

        else -> "Something went wrong: ${message.take(60)}"
    }
}
