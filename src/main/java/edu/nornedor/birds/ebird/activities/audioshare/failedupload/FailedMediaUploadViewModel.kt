/*
 * Backs the failed media upload screen. init reads the failed entries on the IO dispatcher and
 * maps each one to a row state. It then publishes the rows, or emits Dismiss if there are none.
 * The screen sends Clear or Close through onEvent. Clear wipes the stored entries and emits
 * StatusChanged and then Dismiss, while Close only emits Dismiss.
 */
package edu.nornedor.birds.ebird.activities.audioshare.failedupload

import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import androidx.lifecycle.viewModelScope

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

@HiltViewModel
class FailedMediaUploadViewModel
@Inject
constructor(
    private val failedMediaUploadManager: FailedMediaUploadManager,
) : ViewModel() {
    data class UiState(
        val rows: List<FailedMediaUploadRowState> = emptyList(),
        val isLoading: Boolean = true,
    )

    sealed interface UiEvent {
        data object Clear : UiEvent

        data object Close : UiEvent
    }

    sealed interface UiEffect {
        data object Dismiss : UiEffect

        data object StatusChanged : UiEffect
    }

    // Makes init load at most once per view model instance; later calls return straight away.
    private var initialized = false

    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    // Has no replay, so collectors receive only the effects emitted while they are collecting.
    private val _effects = MutableSharedFlow<UiEffect>()
    val effects: SharedFlow<UiEffect> = _effects.asSharedFlow()

    fun init() {
        if (initialized) return
        initialized = true

        viewModelScope.launch {
            val rows = withContext(Dispatchers.IO) {
                failedMediaUploadManager.failedEntries()
                    .map(failedMediaUploadManager::toRowState)
            }

            // Nothing left to show: close the screen instead of rendering an empty list
            if (rows.isEmpty()) {
                _effects.emit(UiEffect.Dismiss)
            } else {
                // isLoading starts as true and is cleared only here; on the empty path it stays
                // true because the screen is dismissed.
                _uiState.value = UiState(
                    rows = rows,
                    isLoading = false,
                )
            }
        }
    }

    fun onEvent(event: UiEvent) =
        when (event) {
            UiEvent.Clear -> handleClear()
            UiEvent.Close -> handleClose()
        }

    private fun handleClear() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                failedMediaUploadManager.clearFailedEntries()
            }
            // Runs only after clearFailedEntries returns on IO, so anyone reacting to
            // StatusChanged finds the entries already cleared.
            emitEffect(UiEffect.StatusChanged)
            emitEffect(UiEffect.Dismiss)
        }
    }

    private fun handleClose() {
        emitEffect(UiEffect.Dismiss)
    }

    private fun emitEffect(effect: UiEffect) {
        viewModelScope.launch {
            _effects.emit(effect)
        }
    }
}
