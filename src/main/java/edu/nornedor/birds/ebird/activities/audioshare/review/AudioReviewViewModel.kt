/*
 * Builds and holds the state of a screen that reviews one shared audio recording. The state is
 * loaded either from fixed SharedPreferences keys through init or from a SharedAudioListManager
 * entry through initFromEntry. Either way it becomes one immutable AudioReviewUiState in a
 * StateFlow. Both loaders return early once audioFilePath is non-null, so the first load that
 * finds a file wins and later calls change nothing. User actions go through onEvent: most become
 * one-shot UiEffects for the screen to handle, and only the remove-dialog flag is kept in state.
 */
package edu.nornedor.birds.ebird.activities.audioshare.review

import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import androidx.lifecycle.viewModelScope
import edu.nornedor.birds.ebird.activities.audioshare.helpers.AudioFileSizeFormatter
import edu.nornedor.birds.ebird.activities.audioshare.helpers.SharedAudioListManager
import edu.nornedor.birds.ebird.activities.audioshare.helpers.formatAudioTime
import java.io.File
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
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class AudioReviewViewModel @Inject constructor(
    private val prefs: SharedPreferences,
    private val fileSizeFormatter: AudioFileSizeFormatter,
    private val audioListManager: SharedAudioListManager,
) : ViewModel() {

    /**
     * Size and duration are stored twice, as raw numbers and as display labels built from them.
     * hasMetadata is true when notes or recorder has non-blank text.
     */
    data class AudioReviewUiState(
        val isImportSequence: Boolean = true,
        val speciesName: String = "",
        val speciesCode: String = "",
        val speciesSciName: String = "",
        val mediaNotes: String = "",
        val recorder: String = "",
        val hasMetadata: Boolean = false,
        val audioFilePath: String? = null,
        val fileName: String = "",
        val dateSubtitle: String = "",
        val fileSizeBytes: Long = 0L,
        val fileSizeLabel: String = "",
        val durationMs: Long = 0L,
        val durationLabel: String = "",
        val fileSizeExceedsLimit: Boolean = false,
        val showRemoveConfirmation: Boolean = false,
    )

    private val _uiState = MutableStateFlow(AudioReviewUiState())
    val uiState: StateFlow<AudioReviewUiState> = _uiState.asStateFlow()

    /**
     * With no replay or buffer, an effect emitted while nothing is collecting is dropped rather
     * than kept for a later collector.
     */
    private val _effects = MutableSharedFlow<UiEffect>()
    val effects: SharedFlow<UiEffect> = _effects.asSharedFlow()

    fun init(isImportSequence: Boolean = true) {
        /**
         * A null path means nothing usable has loaded yet, so a call that found no file can be
         * retried.
         */
        if (_uiState.value.audioFilePath != null) return

        val speciesName = prefs.getString("edu.nornedor.birds.ebird.shared_audio_species_name", "").orEmpty()
        val speciesCode = prefs.getString("edu.nornedor.birds.ebird.shared_audio_species_code", "").orEmpty()
        val speciesSciName = prefs.getString("edu.nornedor.birds.ebird.shared_audio_species_sci_name", "").orEmpty()
        val mediaNotes = prefs.getString("edu.nornedor.birds.ebird.shared_audio_media_notes", "").orEmpty()
        val recorder = prefs.getString("edu.nornedor.birds.ebird.shared_audio_recorder", "").orEmpty()
        /**
         * An empty stored name falls back to the local file's base name, for example "/x/wren.m4a"
         * gives "wren". With no local path either, the name stays empty.
         */
        val fileName = prefs.getString("edu.nornedor.birds.ebird.shared_audio_file_name", "").orEmpty().ifEmpty {
            val localPath = prefs.getString("edu.nornedor.birds.ebird.shared_audio_local_path", null)
            if (localPath != null) File(localPath).nameWithoutExtension else ""
        }
        val dateMs = prefs.getLong("edu.nornedor.birds.ebird.shared_audio_date", 0L)
        /**
         * A stored date of zero or less means no date, and the subtitle then shows only the size
         * label.
         */
        val dateText = if (dateMs > 0) {
            SimpleDateFormat("d MMM yyyy • h:mm a", Locale.getDefault()).format(Date(dateMs))
        } else ""

        /**
         * The trimmed copy is preferred over the original. Unlike initFromEntry, the file's
         * existence is not checked here, and File.length gives 0 for a missing file.
         */
        val trimmedPath = prefs.getString("edu.nornedor.birds.ebird.shared_audio_trimmed_path", null)
            ?: prefs.getString("edu.nornedor.birds.ebird.shared_audio_local_path", null)
        val fileSizeBytes = if (trimmedPath != null) File(trimmedPath).length() else 0L
        val fileSizeLabel = fileSizeFormatter.format(fileSizeBytes)

        // Duration — prefs first, fallback to MediaMetadataRetriever
        var durationMs = prefs.getLong("edu.nornedor.birds.ebird.shared_audio_duration_ms", 0L)
        /**
         * Reading the file is only tried when the stored duration is missing or non-positive and a
         * path exists. extractDurationMs returns 0 on failure, so the duration can still end up 0.
         */
        if (durationMs <= 0 && trimmedPath != null) {
            durationMs = extractDurationMs(trimmedPath)
        }

        /**
         * The limit is 500 × 1024 × 1024 = 524,288,000 bytes, and only a strictly larger file is
         * flagged. With a date, the subtitle reads "date • size"; without one, it is just the size
         * label.
         */
        _uiState.update {
            it.copy(
                isImportSequence = isImportSequence,
                speciesName = speciesName,
                speciesCode = speciesCode,
                speciesSciName = speciesSciName,
                mediaNotes = mediaNotes,
                recorder = recorder,
                hasMetadata = mediaNotes.isNotBlank() || recorder.isNotBlank(),
                audioFilePath = trimmedPath,
                fileName = fileName,
                dateSubtitle = if (dateText.isNotEmpty()) "$dateText • ${fileSizeFormatter.format(fileSizeBytes)}" else fileSizeLabel,
                fileSizeBytes = fileSizeBytes,
                fileSizeLabel = fileSizeLabel,
                durationMs = durationMs,
                durationLabel = formatAudioTime(durationMs),
                fileSizeExceedsLimit = fileSizeBytes > 500L * 1024 * 1024,
            )
        }
    }

    fun initFromEntry(entryId: Long) {
        // When no entry matches the id, the state is left unchanged.
        if (_uiState.value.audioFilePath != null) return // already loaded

        val entry = audioListManager.getById(entryId)
        if (entry != null) {
            // Each candidate must be non-empty and exist on disk. If neither does, audioFilePath
            // stays null, so sharing is ignored and a later call may load again.
            val trimmedPath = entry.trimmedPath?.takeIf { it.isNotEmpty() && File(it).exists() }
                ?: entry.localPath?.takeIf { it.isNotEmpty() && File(it).exists() }

            // A missing path or a zero-length file falls back to the size recorded in the entry,
            // so a vanished file still shows its last known size.
            val fileSizeBytes = trimmedPath?.let { File(it).length() }
                ?.takeIf { it > 0 }
                ?: entry.fileSize
            val fileSizeLabel = fileSizeFormatter.format(fileSizeBytes)

            // The stored duration is used unless it is non-positive and a readable path exists.
            val durationMs = if (entry.durationMs <= 0 && trimmedPath != null) extractDurationMs(trimmedPath)
            else entry.durationMs

            val dateText = if (entry.dateMs > 0) {
                SimpleDateFormat("d MMM yyyy • h:mm a", Locale.getDefault()).format(Date(entry.dateMs))
            } else ""

            // An entry opened from the list is never treated as part of the import sequence,
            // whatever the earlier state said.
            _uiState.update {
                it.copy(
                    isImportSequence = false,
                    speciesName = entry.speciesName ?: "",
                    speciesCode = entry.speciesCode ?: "",
                    speciesSciName = entry.speciesSciName ?: "",
                    mediaNotes = entry.mediaNotes ?: "",
                    recorder = entry.recorder ?: "",
                    hasMetadata = !entry.mediaNotes.isNullOrBlank() || !entry.recorder.isNullOrBlank(),
                    audioFilePath = trimmedPath,
                    fileName = entry.fileName ?: "",
                    dateSubtitle = if (dateText.isNotEmpty()) "$dateText • ${fileSizeFormatter.format(fileSizeBytes)}" else fileSizeLabel,
                    fileSizeBytes = fileSizeBytes,
                    fileSizeLabel = fileSizeLabel,
                    durationMs = durationMs,
                    durationLabel = formatAudioTime(durationMs),
                    fileSizeExceedsLimit = fileSizeBytes > 500L * 1024 * 1024,
                )
            }
        }
    }

    /**
     * Each effect is emitted in its own coroutine on viewModelScope, so onEvent itself never
     * suspends.
     */
    fun onEvent(event: UiEvent) {
        when (event) {
            UiEvent.Back -> viewModelScope.launch { _effects.emit(UiEffect.GoBack) }
            UiEvent.Close -> viewModelScope.launch { _effects.emit(UiEffect.Dismissed) }
            UiEvent.Done -> viewModelScope.launch { _effects.emit(UiEffect.NavigateNext) }
            UiEvent.ShareRecording -> {
                // Sharing is ignored when no path has loaded, and no effect is emitted.
                val path = _uiState.value.audioFilePath ?: return
                viewModelScope.launch { _effects.emit(UiEffect.ShareFile(path)) }
            }
            UiEvent.EditSpecies -> viewModelScope.launch { _effects.emit(UiEffect.NavigateToSpecies) }
            UiEvent.EditMetadata -> viewModelScope.launch { _effects.emit(UiEffect.NavigateToMetadata) }
            UiEvent.TrimAudio -> viewModelScope.launch { _effects.emit(UiEffect.NavigateToTrim) }
            // Removal takes two steps: this event only opens the dialog, and ConfirmRemove emits
            // the effect.
            UiEvent.RemoveRecording -> {
                _uiState.update { it.copy(showRemoveConfirmation = true) }
            }
            // This path deletes nothing and does not clear showRemoveConfirmation. The collector
            // of RecordingRemoved decides what happens next.
            UiEvent.ConfirmRemove -> {
                viewModelScope.launch { _effects.emit(UiEffect.RecordingRemoved) }
            }
            UiEvent.DismissRemoveDialog -> {
                _uiState.update { it.copy(showRemoveConfirmation = false) }
            }
        }
    }

    /**
     * These are the actions the screen sends into onEvent. Each one maps either to one UiEffect or
     * to a change of the dialog flag.
     */
    sealed interface UiEvent {
        data object Back : UiEvent
        data object Done : UiEvent
        data object Close : UiEvent
        data object ShareRecording : UiEvent
        data object EditSpecies : UiEvent
        data object EditMetadata : UiEvent
        data object TrimAudio : UiEvent
        data object RemoveRecording : UiEvent
        data object ConfirmRemove : UiEvent
        data object DismissRemoveDialog : UiEvent
    }

    /**
     * These are one-shot outcomes for the screen to act on. ShareFile is the only one that carries
     * data, the path taken from the current state.
     */
    sealed interface UiEffect {
        data object GoBack : UiEffect
        data object Dismissed : UiEffect
        data object NavigateNext : UiEffect
        data class ShareFile(val filePath: String) : UiEffect
        data object NavigateToSpecies : UiEffect
        data object NavigateToMetadata : UiEffect
        data object NavigateToTrim : UiEffect
        data object RecordingRemoved : UiEffect
    }

    /**
     * Returns the duration in milliseconds from the file's metadata. It returns 0 when the key is
     * absent, not numeric, or when the file cannot be opened, because every exception, including
     * one from creating the retriever, is caught and mapped to 0.
     */
    private fun extractDurationMs(filePath: String): Long {
        return try {
            val r = android.media.MediaMetadataRetriever()
            try {
                r.setDataSource(filePath)
                val d = r.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION)
                // release() runs even when setDataSource or extractMetadata throws.
                d?.toLongOrNull() ?: 0L
            } finally {
                r.release()
            }
        } catch (_: Exception) { 0L }
    }
}
