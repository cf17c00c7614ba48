/*
 * Holds the personal profile and its insights as observable load states for the UI, each filled by
 * a repository call launched in the view-model scope. Every public method first sets Loading
 * synchronously, so observers see it before the coroutine runs, then folds the Result into Ok or
 * Err. Only a successful save also updates the profile flow.
 */
package app.telnetia.personal

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class PersonalViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Built from the application context once per view model and shared by all three loads.
     */
    private val repo = PersonalRepository(application)

    private val _profile = MutableStateFlow<UiState<PersonalProfile>>(UiState.Idle)
    val profile: StateFlow<UiState<PersonalProfile>> = _profile.asStateFlow()

    private val _insights = MutableStateFlow<UiState<PersonalInsights>>(UiState.Idle)
    val insights: StateFlow<UiState<PersonalInsights>> = _insights.asStateFlow()

    /** Save state is kept separately; a failed save does not touch the loaded-profile state. */
    private val _saveState = MutableStateFlow<UiState<PersonalProfile>>(UiState.Idle)
    val saveState: StateFlow<UiState<PersonalProfile>> = _saveState.asStateFlow()

    fun loadProfile() {
        _profile.value = UiState.Loading
        viewModelScope.launch {
            // fold turns success into Ok and failure into Err, using a fixed text when the
            // throwable has no message.
            repo.getProfile().fold(
                onSuccess = { _profile.value = UiState.Ok(it) },
                onFailure = { _profile.value = UiState.Err(it.message ?: "load failed") },
            )
        }
    }

    /** On success the returned profile is published to both [profile] and the save state. */
    fun saveProfile(p: PersonalProfile) {
        // Repeated calls each launch their own coroutine, so whichever finishes last sets the
        // state.
        _saveState.value = UiState.Loading
        viewModelScope.launch {
            repo.saveProfile(p).fold(
                onSuccess = {
                    _saveState.value = UiState.Ok(it)
                    _profile.value = UiState.Ok(it)
                },
                onFailure = { _saveState.value = UiState.Err(it.message ?: "save failed") },
            )
        }
    }

    fun loadInsights(refresh: Boolean = false) {
        _insights.value = UiState.Loading
        viewModelScope.launch {
            // The refresh flag goes straight to the repository and defaults to false.
            repo.getInsights(refresh).fold(
                onSuccess = { _insights.value = UiState.Ok(it) },
                onFailure = { _insights.value = UiState.Err(it.message ?: "load failed") },
            )
        }
    }
}
