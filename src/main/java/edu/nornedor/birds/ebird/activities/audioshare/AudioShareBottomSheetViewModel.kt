/*
 * Turns raw facts about an audio file into a file name and a single metadata line for a bottom
 * sheet, and handles the sheet's two user actions. State starts as Loading, becomes Ready once
 * loadAudioInfo runs, and becomes Dismissed on Cancel. Add sends a one-shot effect through a
 * shared flow with no replay, so only collectors active at that moment receive it.
 */
package edu.nornedor.birds.ebird.activities.audioshare

import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import androidx.lifecycle.viewModelScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class AudioShareBottomSheetViewModel @Inject constructor() : ViewModel() {

    sealed interface UiState {
        data object Loading : UiState
        data class Ready(
            val audioFileInfo: AudioFileInfo
        ) : UiState
        data object Dismissed : UiState
    }

    sealed interface UiEvent {
        data object Add : UiEvent
        data object Cancel : UiEvent
    }

    sealed interface UiEffect {
        data object ShowSpeciesSelection : UiEffect
    }

    data class AudioFileInfo(
        val fileName: String,
        val metadata: String
    )

    private val _uiState = MutableStateFlow<UiState>(UiState.Loading)
    val uiState = _uiState.asStateFlow()

    private val _effects = MutableSharedFlow<UiEffect>()
    val effects = _effects.asSharedFlow()

    fun loadAudioInfo(
        fileName: String,
        fileSize: Long,
        durationMs: Long,
        dateMs: Long
    ) {
        val duration = if (durationMs > 0) formatDuration(durationMs) else ""
        /**
         * Integer division truncates, e.g. 3,500,000 / 1,048,576 = 3, giving "3 MB".
         */
        val size = if (fileSize > 0) {
            "${fileSize / BYTES_PER_MB} MB"
        } else {
            ""
        }
        val dateFormat = SimpleDateFormat(DATE_PATTERN, Locale.getDefault())
        val timeFormat = SimpleDateFormat(TIME_PATTERN, Locale.getDefault())
        /**
         * A zero or negative input yields an empty part, which the list below drops.
         */
        val date = if (dateMs > 0) dateFormat.format(Date(dateMs)) else ""
        val time = if (dateMs > 0) timeFormat.format(Date(dateMs)) else ""

        /**
         * Joins only the parts present, in the order duration, size, time, date, separated by a
         * bullet, e.g. "1:05 • 3 MB".
         */
        val metadata = listOfNotNull(
            duration.ifEmpty { null },
            size.ifEmpty { null },
            time.ifEmpty { null },
            date.ifEmpty { null }
        ).joinToString(" \u2022 ")

        _uiState.value = UiState.Ready(
            audioFileInfo = AudioFileInfo(
                fileName = fileName,
                metadata = metadata
            )
        )
    }

    fun onEvent(event: UiEvent) {
        when (event) {
            UiEvent.Add -> {
                // The shared flow has no buffer, so emit suspends until subscribers take the
                // effect, which is why it runs in a coroutine.
                viewModelScope.launch {
                    _effects.emit(UiEffect.ShowSpeciesSelection)
                }
            }

            UiEvent.Cancel -> {
                _uiState.value = UiState.Dismissed
            }
        }
    }

    /**
     * Drops leftover milliseconds: 3,725,000 ms is 3725 s, which gives "1:02:05", and 65,000 ms
     * gives "1:05". Locale.US keeps the digits ASCII.
     */
    private fun formatDuration(ms: Long): String {
        val seconds = ms / 1000
        val hours = seconds / 3600
        val minutes = (seconds % 3600) / 60
        val secs = seconds % 60

        return if (hours > 0) {
            String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs)
        } else {
            String.format(Locale.US, "%d:%02d", minutes, secs)
        }
    }
}

private const val BYTES_PER_MB = 1024 * 1024

private const val TIME_PATTERN = "h:mm a"

private const val DATE_PATTERN = "d MMM yyyy"
