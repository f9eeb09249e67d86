/*
 * Holds the UI state for one audio clip and its spectrogram image, exposed read-only through
 * uiState. Calling init with a new path cancels the previous jobs and releases the old controller,
 * then creates a fresh controller. It then starts two coroutines: one mirrors the controller's
 * state into playerState and progressFraction, the other generates the bitmap and then clears
 * isLoading or sets an error. onPlayPause and onSeek act on the current controller and do nothing
 * before init has created one.
 */
package edu.nornedor.birds.ebird.activities.audioshare.speciesselection

import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import androidx.lifecycle.viewModelScope
import edu.nornedor.birds.ebird.activities.audioshare.helpers.AudioPlayerControllerFactory
import edu.nornedor.birds.ebird.activities.audioshare.helpers.AudioSpectrogramGenerator
import edu.nornedor.birds.ebird.audio.AudioPlayerController
import edu.nornedor.birds.ebird.audio.PlayerState
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class SpectrogramViewModel @Inject constructor(
    private val playerControllerFactory: AudioPlayerControllerFactory,
    private val spectrogramGenerator: AudioSpectrogramGenerator,
) : ViewModel() {

    private val _uiState = MutableStateFlow(SpectrogramUiState())
    val uiState: StateFlow<SpectrogramUiState> = _uiState.asStateFlow()

    private var playerController: AudioPlayerController? = null
    private var audioFilePath: String? = null
    private var stateJob: Job? = null
    private var spectrogramJob: Job? = null

    fun init(audioPath: String?) {
        // A null path or the path already loaded returns early, so the current clip, player and
        // bitmap are left as they are.
        if (audioPath == null || audioPath == audioFilePath) return
        audioFilePath = audioPath

        // Clears the previous bitmap and error so the UI shows loading until the new spectrogram
        // arrives.
        _uiState.update { it.copy(isLoading = true, error = null, bitmap = null) }

        // Set up player controller
        stateJob?.cancel()
        // Both old jobs are cancelled before the old controller is released, so neither its state
        // collector nor a late spectrogram result writes into the new clip's state.
        spectrogramJob?.cancel()
        playerController?.release()
        val controller = playerControllerFactory.create(viewModelScope)
        playerController = controller

        controller.setSource(audioPath)

        // Collect player state
        stateJob = viewModelScope.launch {
            // Runs until a new clip is loaded or viewModelScope is cancelled, keeping playerState
            // and progress in step with the controller.
            controller.state.collect { playerState ->
                _uiState.update { state ->
                    state.copy(
                        playerState = playerState,
                        progressFraction = computeProgressFraction(playerState),
                    )
                }
            }
        }

        // Generate spectrogram
        spectrogramJob = viewModelScope.launch {
            try {
                val bitmap = spectrogramGenerator.generate(audioPath)
                // If init started another clip while generate ran, this throws
                // CancellationException instead of publishing a stale bitmap.
                ensureActive()
                _uiState.update { it.copy(isLoading = false, bitmap = bitmap) }
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine ends as cancelled rather than being
                // shown as a spectrogram error.
                if (e is CancellationException) throw e
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        error = e.message ?: "Failed to generate spectrogram",
                    )
                }
            }
        }
    }

    fun onPlayPause() {
        val controller = playerController ?: return
        // The controller's current state snapshot decides which way the toggle goes.
        if (controller.state.value.isPlaying) {
            controller.pause()
        } else {
            controller.play()
        }
    }

    fun onSeek(fraction: Float) {
        val controller = playerController ?: return
        val duration = controller.state.value.durationMs
        // Seeking is skipped while the duration is zero or less; for example, fraction 0.25 of an
        // 80000 ms clip seeks to 20000 ms.
        if (duration > 0) {
            controller.seekTo((fraction * duration).toLong())
        }
    }

    private fun computeProgressFraction(state: PlayerState): Float {
        // For example, position 30000 ms of 120000 ms gives 0.25; results are clamped to 0..1, and
        // a duration of zero or less gives 0.
        return if (state.durationMs > 0) {
            (state.currentPositionMs.toFloat() / state.durationMs).coerceIn(0f, 1f)
        } else 0f
    }

    override fun onCleared() {
        super.onCleared()
        playerController?.release()
        playerController = null
        // Recycles only the bitmap currently held in the UI state.
        _uiState.value.bitmap?.recycle()
    }
}
