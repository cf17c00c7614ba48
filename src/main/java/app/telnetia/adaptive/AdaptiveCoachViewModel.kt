/*
 * Runs the coach analysis and publishes each stage through LiveData: a loading state first, then
 * either a result or an error state, each replacing the previous one whole.
 */
package app.telnetia.adaptive

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

class AdaptiveCoachViewModel(app: Application) : AndroidViewModel(app) {

    private val useCase = AdaptiveCoachUseCase(app)

    private val _state = MutableLiveData(AdaptiveCoachUiState())
    val state: LiveData<AdaptiveCoachUiState> = _state

    fun analyze(
        audioId: String,
        transcript: String,
        summary: String,
        transcriptId: Long? = null
    ) {
        // Each new state is built fresh, so any earlier result or error is cleared.
        _state.value = AdaptiveCoachUiState(loading = true)

        // Runs synchronously on the caller's thread, and any thrown exception becomes the error
        // state.
        val output = runCatching {
            useCase.execute(audioId, transcript, summary, transcriptId)
        }

        output.onSuccess { result ->
            _state.value = AdaptiveCoachUiState(
                loading = false,
                result = result,
                offlineFallbackMessage = "AI Coach used offline-safe guidance for this result."
            )
        }.onFailure { error ->
            _state.value = AdaptiveCoachUiState(
                loading = false,
                errorMessage = error.message ?: "Adaptive coach failed"
            )
        }
    }
}
