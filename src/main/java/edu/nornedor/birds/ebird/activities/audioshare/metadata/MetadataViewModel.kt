/*
 * Holds the state of a metadata form for one species and turns user events into state changes or
 * one-shot effects. init fills the form once and records its values as the saved baseline. Each
 * edit event changes one field and then recomputes hasUnsavedChanges against that baseline. Save
 * makes the current values the new baseline. Navigation and info events only emit an effect.
 */
package edu.nornedor.birds.ebird.activities.audioshare.metadata

import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class MetadataViewModel @Inject constructor() : ViewModel() {

    /**
     * hasUnsavedChanges is true while mediaNotes or recorder differs from the last saved values;
     * isImportSequence is set only by init.
     */
    data class MetadataUiState(
        val speciesName: String = "",
        val mediaNotes: String = "",
        val recorder: String = "",
        val isImportSequence: Boolean = false,
        val hasUnsavedChanges: Boolean = false
    )

    sealed interface UiEvent {
        data class MediaNotesChanged(val text: String) : UiEvent
        data class RecorderChanged(val text: String) : UiEvent
        data object ClearRecorder : UiEvent
        data object Save : UiEvent
        data object Continue : UiEvent
        data object Back : UiEvent
        data object InfoClicked : UiEvent
        data object Close : UiEvent
    }

    sealed interface UiEffect {
        data object Saved : UiEffect
        data object NavigateNext : UiEffect
        data object GoBack : UiEffect
        data object ShowInfo : UiEffect
        data object Dismissed : UiEffect
    }

    private val _uiState = MutableStateFlow(MetadataUiState())
    val uiState: StateFlow<MetadataUiState> = _uiState.asStateFlow()

    /**
     * This flow keeps no replay and no buffer, so an effect emitted while nothing is collecting is
     * dropped, not delivered later.
     */
    private val _effects = MutableSharedFlow<UiEffect>()
    val effects: SharedFlow<UiEffect> = _effects.asSharedFlow()

    /**
     * These two fields are the baseline for the unsaved-changes check, and only init and Save set
     * them.
     */
    private var savedMediaNotes = ""
    private var savedRecorder = ""

    fun init(
        speciesName: String,
        mediaNotes: String = "",
        recorder: String? = null,
        isImportSequence: Boolean = false
    ) {
        // Already initialized
        if (_uiState.value.speciesName.isNotEmpty()) return

        val defaultRecorder = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        // Only a null recorder gets the device name, and an empty string passed in stays empty;
        // with MANUFACTURER "A" and MODEL "B" the default is "A B".
        val resolvedRecorder = recorder ?: defaultRecorder

        savedMediaNotes = mediaNotes
        savedRecorder = resolvedRecorder

        _uiState.update {
            it.copy(
                speciesName = speciesName,
                mediaNotes = mediaNotes,
                recorder = resolvedRecorder,
                isImportSequence = isImportSequence
            )
        }
    }

    fun onEvent(event: UiEvent) {
        when (event) {
            is UiEvent.MediaNotesChanged -> {
                _uiState.update { it.copy(mediaNotes = event.text) }
                updateHasChanges()
            }
            is UiEvent.RecorderChanged -> {
                _uiState.update { it.copy(recorder = event.text) }
                updateHasChanges()
            }
            is UiEvent.ClearRecorder -> {
                _uiState.update { it.copy(recorder = "") }
                updateHasChanges()
            }
            is UiEvent.Save -> {
                // The current values become the baseline, so editing back to them later leaves the
                // flag false.
                val state = _uiState.value
                savedMediaNotes = state.mediaNotes
                savedRecorder = state.recorder
                _uiState.update { it.copy(hasUnsavedChanges = false) }
                viewModelScope.launch { _effects.emit(UiEffect.Saved) }
            }
            is UiEvent.Continue -> {
                // Continue, Back and Close emit without checking hasUnsavedChanges.
                viewModelScope.launch { _effects.emit(UiEffect.NavigateNext) }
            }
            is UiEvent.Back -> {
                viewModelScope.launch { _effects.emit(UiEffect.GoBack) }
            }
            is UiEvent.InfoClicked -> {
                viewModelScope.launch { _effects.emit(UiEffect.ShowInfo) }
            }
            is UiEvent.Close -> {
                viewModelScope.launch { _effects.emit(UiEffect.Dismissed) }
            }
        }
    }

    private fun updateHasChanges() {
        val state = _uiState.value
        // With saved notes "a" and a matching recorder, typing "ab" sets the flag to true, and
        // deleting back to "a" sets it to false again.
        val hasChanges = state.mediaNotes != savedMediaNotes
                || state.recorder != savedRecorder
        _uiState.update { it.copy(hasUnsavedChanges = hasChanges) }
    }
}
