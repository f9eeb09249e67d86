/*
 * Drives an audio trim screen. It loads one file into a player, renders its spectrogram in the
 * background, and lets the user choose a start and end point, play within that range and save it.
 * `init` must run first: it creates the player controller and the two jobs that feed `uiState`,
 * and until the player reports a duration, seeking, saving and size estimates do nothing. The trim
 * range is kept as fractions from 0 to 1 and converted to milliseconds against the player's
 * current duration whenever it is needed. Finished trims, errors and navigation requests leave
 * through `effects` as one-shot events.
 */
package edu.nornedor.birds.ebird.activities.audioshare.trim

import android.graphics.Bitmap
import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import androidx.lifecycle.viewModelScope
import edu.nornedor.birds.ebird.activities.audioshare.helpers.AudioFileSizeFormatter
import edu.nornedor.birds.ebird.activities.audioshare.helpers.AudioPlayerControllerFactory
import edu.nornedor.birds.ebird.activities.audioshare.helpers.AudioSpectrogramGenerator
import edu.nornedor.birds.ebird.audio.AudioPlayerController
import edu.nornedor.birds.ebird.audio.AudioTrimException
import edu.nornedor.birds.ebird.audio.AudioTrimmer
import edu.nornedor.birds.ebird.audio.PlayerState
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

@HiltViewModel
class AudioTrimViewModel @Inject constructor(
    private val playerControllerFactory: AudioPlayerControllerFactory,
    private val spectrogramGenerator: AudioSpectrogramGenerator,
    private val fileSizeFormatter: AudioFileSizeFormatter,
) : ViewModel() {

    // --- State ---

    data class AudioTrimUiState(
        val speciesName: String = "",
        val bitmap: Bitmap? = null,
        val isLoading: Boolean = true,
        val error: String? = null,
        val playerState: PlayerState = PlayerState(),
        val progressFraction: Float = 0f,
        val currentPositionLabel: String = "0:00",
        val trimStartFraction: Float = 0f,
        val trimEndFraction: Float = 1f,
        val trimmedDurationLabel: String = "",
        val estimatedFileSize: String = "",
        val fileSizeExceedsLimit: Boolean = false,
        val isTrimming: Boolean = false,
        val hasUnsavedChanges: Boolean = false,
        val isImportSequence: Boolean = false,
    )

    /**
     * This is the only copy of screen state. The player collector, the spectrogram job and the
     * event handlers each change it with `update`, so concurrent changes do not overwrite each
     * other's fields.
     */
    private val _uiState = MutableStateFlow(AudioTrimUiState())
    val uiState: StateFlow<AudioTrimUiState> = _uiState.asStateFlow()

    /**
     * With no replay or buffer, `emit` suspends until current collectors take the effect, and an
     * effect emitted while nobody collects is lost.
     */
    private val _effects = MutableSharedFlow<UiEffect>()
    val effects: SharedFlow<UiEffect> = _effects.asSharedFlow()

    private var playerController: AudioPlayerController? = null
    private var playerStateJob: Job? = null
    private var spectrogramJob: Job? = null
    /**
     * Remembers the loaded path so that `init` can ignore a repeated call for the same file.
     */
    private var audioFilePath: String? = null
    /**
     * Supplies the name for the trimmed output file; it falls back to `audioFilePath`.
     */
    private var baseFilePath: String? = null
    private var originalFileSizeBytes: Long = 0L
    /**
     * This is true only for mp3 sources, which makes the size estimate use the PCM byte rate;
     * other sources, wav included, scale the original file size instead.
     */
    private var outputsWav: Boolean = false

    // --- Events ---

    sealed interface UiEvent {
        /**
         * Raw slider fractions; `updateTrimRange` clamps them before they reach state.
         */
        data class TrimChanged(val startFraction: Float, val endFraction: Float) : UiEvent
        data class Seek(val fraction: Float) : UiEvent
        data object PlayPause : UiEvent
        data object Save : UiEvent
        data object InfoClicked : UiEvent
        data object Back : UiEvent
        data object Close : UiEvent
    }

    // --- Effects ---

    sealed interface UiEffect {
        /**
         * When the chosen range is the full clip, `trimmedFilePath` is the unchanged source path.
         */
        data class TrimComplete(
            val trimmedFilePath: String,
            val trimmedDurationMs: Long,
        ) : UiEffect

        data class ShowError(val message: String) : UiEffect
        data object ShowInfo : UiEffect
        data object GoBack : UiEffect
        data object Dismissed : UiEffect
    }

    // --- Init ---

    fun init(
        audioPath: String?,
        speciesName: String,
        isImportSequence: Boolean = false,
        basePath: String? = null,
    ) {
        // A null path, or the path already loaded, keeps the existing player and spectrogram
        // untouched.
        if (audioPath == null || audioPath == this.audioFilePath) return
        this.audioFilePath = audioPath
        this.baseFilePath = basePath ?: audioPath

        val file = File(audioPath)
        // `File.length()` gives 0 for a missing file, which makes non-mp3 size estimates 0.
        originalFileSizeBytes = file.length()
        val ext = file.extension.lowercase()
        outputsWav = ext == "mp3"

        // Only these fields are reset; trim fractions and derived labels carry over from any
        // earlier file.
        _uiState.update {
            it.copy(
                speciesName = speciesName,
                isLoading = true,
                error = null,
                isImportSequence = isImportSequence,
                bitmap = null,
            )
        }

        // Initialize player
        playerStateJob?.cancel()
        // The old jobs are cancelled and the old controller released before the new ones exist, so
        // a previous file cannot keep writing into state.
        spectrogramJob?.cancel()
        playerController?.release()
        val controller = playerControllerFactory.create(viewModelScope)
        playerController = controller
        controller.setSource(audioPath)

        // Observe player state
        playerStateJob = viewModelScope.launch {
            // Runs for every player state emission, and the trim fractions are read fresh each
            // time, so a range change takes effect on the next tick.
            controller.state.collect { playerState ->
                val trimEndMs = computeTrimEndMs(playerState.durationMs)
                val trimStartMs = computeTrimStartMs(playerState.durationMs)

                // Stop at trim end
                if (playerState.isPlaying && playerState.currentPositionMs >= trimEndMs) {
                    // Pausing and seeking back to the trim start keeps playback inside the range.
                    // For example, with a duration of 10000 ms and an end fraction of 0.8, a
                    // position of 8020 ms pauses and returns to the start.
                    controller.pause()
                    controller.seekTo(trimStartMs)
                }

                _uiState.update {
                    it.copy(
                        playerState = playerState,
                        progressFraction = computeProgressFraction(playerState),
                        currentPositionLabel = formatCurrentPosition(playerState.currentPositionMs),
                    )
                }

                // Update derived values when we get a real duration
                if (playerState.durationMs > 0 && _uiState.value.trimmedDurationLabel.isEmpty()) {
                    updateDerivedValues(playerState.durationMs)
                }
            }
        }

        // Generate spectrogram
        spectrogramJob = viewModelScope.launch {
            try {
                val bitmap = spectrogramGenerator.generate(audioPath)
                // If a newer `init` cancelled this job during generation, this throws instead of
                // storing a stale bitmap.
                ensureActive()
                _uiState.update {
                    it.copy(bitmap = bitmap, isLoading = false)
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so that it ends the coroutine rather than appearing as
                // a spectrogram error.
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

    // --- Event handling ---

    fun onEvent(event: UiEvent) {
        when (event) {
            is UiEvent.TrimChanged -> updateTrimRange(event.startFraction, event.endFraction)
            is UiEvent.Seek -> onSeek(event.fraction)
            UiEvent.PlayPause -> onPlayPause()
            UiEvent.Save -> performTrim()
            // `emit` suspends, so each effect is sent from its own coroutine.
            UiEvent.InfoClicked -> viewModelScope.launch { _effects.emit(UiEffect.ShowInfo) }
            UiEvent.Back -> viewModelScope.launch { _effects.emit(UiEffect.GoBack) }
            UiEvent.Close -> viewModelScope.launch { _effects.emit(UiEffect.Dismissed) }
        }
    }

    private fun updateTrimRange(startFraction: Float, endFraction: Float) {
        val duration = _uiState.value.playerState.durationMs
        // The minimum gap is 500 ms expressed as a fraction. A 10000 ms clip gives 0.05; without a
        // known duration the gap is 0.02.
        val minFraction = if (duration > 0) {
            MIN_TRIM_DURATION_MS.toFloat() / duration
        } else {
            0.02f
        }

        // Enforce minimum duration
        val clampedStart = startFraction.coerceIn(0f, (endFraction - minFraction).coerceAtLeast(0f))
        val clampedEnd = endFraction.coerceIn(
            (clampedStart + minFraction).coerceAtMost(1f),
            1f,
        )

        _uiState.update {
            it.copy(
                trimStartFraction = clampedStart,
                trimEndFraction = clampedEnd,
                hasUnsavedChanges = true,
            )
        }

        // This returns early while the duration is still 0, leaving the labels empty.
        updateDerivedValues(duration)
    }

    private fun onSeek(fraction: Float) {
        val controller = playerController ?: return
        val duration = controller.state.value.durationMs
        // Seeks are ignored until a duration is known, and the fraction refers to the whole clip,
        // not to the trim range.
        if (duration > 0) {
            controller.seekTo((fraction * duration).toLong())
        }
    }

    private fun onPlayPause() {
        val controller = playerController ?: return
        val state = controller.state.value
        if (state.isPlaying) {
            controller.pause()
        } else {
            // Play within trim range
            val trimStartMs = computeTrimStartMs(state.durationMs)
            // Playback resumes where it is only if the position lies in the range from start
            // (inclusive) to end (exclusive); otherwise it jumps to the trim start.
            if (state.currentPositionMs < trimStartMs || state.currentPositionMs >= computeTrimEndMs(state.durationMs)) {
                controller.seekTo(trimStartMs)
            }
            controller.play()
        }
    }

    private fun performTrim() {
        val sourcePath = audioFilePath ?: return
        val duration = _uiState.value.playerState.durationMs
        // Saving is ignored until the player reports a duration.
        if (duration <= 0) return

        val trimStartMs = computeTrimStartMs(duration)
        val trimEndMs = computeTrimEndMs(duration)

        // If no actual trimming needed, just return the original
        if (AudioTrimmer.isFullRange(trimStartMs, trimEndMs, duration)) {
            _uiState.update { it.copy(hasUnsavedChanges = false) }
            viewModelScope.launch {
                _effects.emit(UiEffect.TrimComplete(sourcePath, duration))
            }
            return
        }

        // Set before the coroutine starts and cleared on every path out of it.
        _uiState.update { it.copy(isTrimming = true) }

        viewModelScope.launch {
            try {
                val sourceFile = File(sourcePath)
                val sourceExt = sourceFile.extension.lowercase()
                // wav and mp3 sources produce wav output; everything else produces m4a.
                val ext = when (sourceExt) {
                    "wav", "mp3" -> "wav"
                    else -> "m4a"
                }
                val baseFile = File(baseFilePath ?: sourcePath)
                // The output goes beside the source and takes its name from the base file, so a
                // base file `clip.mp3` gives `trimmed_clip.wav`.
                val outputFile = File(sourceFile.parentFile, "trimmed_${baseFile.nameWithoutExtension}.$ext")

                // The path returned by the trimmer, not `outputFile`, is the one reported in the
                // effect.
                val trimmedPath = AudioTrimmer.trimAudio(
                    sourcePath,
                    outputFile.absolutePath,
                    trimStartMs,
                    trimEndMs,
                )

                _uiState.update { it.copy(isTrimming = false, hasUnsavedChanges = false) }
                _effects.emit(
                    UiEffect.TrimComplete(
                        trimmedFilePath = trimmedPath,
                        trimmedDurationMs = trimEndMs - trimStartMs,
                    ),
                )
            } catch (e: AudioTrimException) {
                _uiState.update { it.copy(isTrimming = false) }
                _effects.emit(UiEffect.ShowError(e.message ?: "Failed to trim audio"))
            } catch (e: Exception) {
                _uiState.update { it.copy(isTrimming = false) }
                _effects.emit(UiEffect.ShowError("An unexpected error occurred"))
            }
        }
    }

    // --- Derived values ---

    private fun updateDerivedValues(totalDurationMs: Long) {
        if (totalDurationMs <= 0) return
        val trimStart = _uiState.value.trimStartFraction
        val trimEnd = _uiState.value.trimEndFraction

        // With start 0.2, end 0.7 and a 10000 ms clip, this gives 5000 ms and the label
        // "00:05.00".
        val trimmedMs = ((trimEnd - trimStart) * totalDurationMs).toLong()
        val trimmedLabel = formatTrimDuration(trimmedMs)

        // For mp3 sources, 5000 ms becomes 440000 bytes; other sources take the same share of the
        // original file's size.
        val estimatedBytes = if (outputsWav) {
            trimmedMs * PCM_BYTES_PER_MS
        } else {
            ((trimEnd - trimStart) * originalFileSizeBytes).toLong()
        }

        val estimatedSize = fileSizeFormatter.format(estimatedBytes)

        // 500 MB
        val exceedsLimit = estimatedBytes > 524_288_000L

        _uiState.update {
            it.copy(
                trimmedDurationLabel = trimmedLabel,
                estimatedFileSize = estimatedSize,
                fileSizeExceedsLimit = exceedsLimit,
            )
        }
    }

    /**
     * The product is truncated toward zero, so 0.333 of 10000 ms gives 3330 ms.
     */
    private fun computeTrimStartMs(durationMs: Long): Long =
        (_uiState.value.trimStartFraction * durationMs).toLong()

    private fun computeTrimEndMs(durationMs: Long): Long =
        (_uiState.value.trimEndFraction * durationMs).toLong()

    private fun computeProgressFraction(playerState: PlayerState): Float {
        if (playerState.durationMs <= 0) return 0f
        // The result is clamped, so a position reported past the duration still yields 1.
        return (playerState.currentPositionMs.toFloat() / playerState.durationMs).coerceIn(0f, 1f)
    }

    /**
     * 65432 ms splits into 1 minute, 5 seconds and 43 hundredths, giving "01:05.43".
     */
    private fun formatTrimDuration(ms: Long): String {
        val totalSeconds = ms / 1000
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60
        val hundredths = (ms % 1000) / 10
        return String.format("%02d:%02d.%02d", minutes, seconds, hundredths)
    }

    private fun formatCurrentPosition(ms: Long): String {
        // Partial seconds are dropped, so 125900 ms shows as "2:05".
        val totalSeconds = (ms / 1000).toInt()
        val m = totalSeconds / 60
        val s = totalSeconds % 60
        return String.format("%d:%02d", m, s)
    }

    /**
     * The viewModelScope jobs are cancelled by the framework. The controller, however, must be
     * released here, and the bitmap is recycled, so it must not be drawn after this point.
     */
    override fun onCleared() {
        super.onCleared()
        playerController?.release()
        playerController = null
        // Release spectrogram bitmap
        _uiState.value.bitmap?.recycle()
    }

    companion object {
        /**
         * This is the smallest gap between start and end that `updateTrimRange` allows.
         */
        private const val MIN_TRIM_DURATION_MS = 500L
        private const val PCM_BYTES_PER_MS = 88L
    }
}
