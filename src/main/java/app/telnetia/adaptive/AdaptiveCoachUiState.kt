/*
 * Immutable coach screen snapshot; unset fields default to an idle, empty state.
 */
package app.telnetia.adaptive

data class AdaptiveCoachUiState(
    val loading: Boolean = false,
    val result: AdaptiveCoachResult? = null,
    val errorMessage: String? = null,
    val offlineFallbackMessage: String? = null
)
