/*
 * Idle, Loading and Err are typed with Nothing, so one instance fits every UiState<T>.
 */
package app.telnetia.personal

/** Generic load state. */
sealed class UiState<out T> {
    data object Idle : UiState<Nothing>()
    data object Loading : UiState<Nothing>()
    data class Ok<T>(val value: T) : UiState<T>()
    data class Err(val message: String) : UiState<Nothing>()
}
