package app.telnetia.ui.v2

/**
 * Standard UI state model for Telnetia V2.
 */
sealed class TelnetiaUiState<out T> {
    /** Initial state - nothing happening yet. */
    object Idle : TelnetiaUiState<Nothing>()

    /** Loading state. */
    object Loading : TelnetiaUiState<Nothing>()

    /**
     * Job is being processed.
     * @param stage Human-readable stage name
     * @param percent Optional progress percentage
     */
    data class Progress(val stage: String, val percent: Int? = null) : TelnetiaUiState<Nothing>()

    /**
     * Job completed successfully.
     * @param data The result data
     */
    data class Success<T>(val data: T) : TelnetiaUiState<T>()

    /**
     * Job failed or error occurred.
     * @param message Human-readable error message
     * @param retryable Whether the user can retry
     * @param code Optional error code
     */
    data class Error(
        val message: String,
        val retryable: Boolean = true,
        val code: String? = null
    ) : TelnetiaUiState<Nothing>()
}
