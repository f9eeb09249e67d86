/*
 * Checks an incoming share intent for a single audio file and, if it passes, pairs the file with
 * an active submission id. validate runs its checks in a fixed order and stops at the first one
 * that fails. Each path through it sets exactly one terminal UiState, so the screen reacts to a
 * single result per call. The submission id comes from SubmissionActivity's static field first. If
 * that is not positive, it falls back to the id that TrackService's preference holds, which must
 * match a row in the Submission table. uiState stays Validating until validate is called.
 */
package edu.nornedor.birds.ebird.activities.audioshare

import android.app.ActivityManager
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import androidx.preference.PreferenceManager
import com.raizlabs.android.dbflow.sql.language.SQLite
import dagger.hilt.android.qualifiers.ApplicationContext
import edu.nornedor.birds.ebird.activities.SubmissionActivity
import edu.nornedor.birds.ebird.services.TrackService
import edu.nornedor.birds.ebirdcore.models.Submission
import edu.nornedor.birds.ebirdcore.models.`Submission$Table`
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@HiltViewModel
class AudioShareViewModel @Inject constructor(
    @ApplicationContext private val appContext: Context
) : ViewModel() {

    sealed interface UiState {
        data object Validating : UiState
        /**
         * Carries the resolved submission id and the shared uri, converted with toString.
         */
        data class ValidationPassed(val submissionId: Long, val audioUri: String) : UiState
        data class ShowError(val error: AudioShareError) : UiState
        data object Finished : UiState
    }

    sealed interface UiEvent {
        data object Dismiss : UiEvent
        data object LearnMore : UiEvent
    }

    enum class AudioShareError {
        MULTIPLE_FILES,
        INVALID_FORMAT,
        FILE_TOO_LARGE,
        FILE_TOO_SMALL,
        NO_CHECKLIST
    }

    private val _uiState = MutableStateFlow<UiState>(UiState.Validating)
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    companion object {
        // 510 × 1024 × 1024 = 534,773,760 bytes, and any size above this is rejected as too large.
        const val MAX_FILE_SIZE_BYTES = 510L * 1024 * 1024
        // Only sizes from 1 to 1023 bytes count as too small; a size of 0 does not.
        const val MIN_FILE_SIZE_BYTES = 1024L // 1 KB

        // Matched by exact string equality against ContentResolver.getType. A type that differs in
        // case or carries parameters does not match and falls through to the extension check.
        private val VALID_MIME_TYPES = setOf(
            "audio/wav", "audio/x-wav", "audio/vnd.wave",
            "audio/mp3", "audio/mpeg",
            "audio/m4a", "audio/mp4", "audio/x-m4a"
        )

        // Lower-case extensions without the dot, compared after the path's extension is
        // lower-cased.
        private val VALID_EXTENSIONS = setOf("wav", "mp3", "m4a")
    }

    /**
     * The type must start with "audio/" and the action must be SEND or SEND_MULTIPLE, or the flow
     * ends quietly with Finished. For example, type "audio/mpeg" with SEND_MULTIPLE and a null uri
     * gives ShowError(MULTIPLE_FILES), while the same input with SEND gives Finished.
     */
    fun validate(action: String?, type: String?, uri: Uri?, contentResolver: ContentResolver) {
        // Filter 1: Must be audio share intent
        if (type?.startsWith("audio/") != true) {
            _uiState.value = UiState.Finished
            return
        }

        if (action != Intent.ACTION_SEND && action != Intent.ACTION_SEND_MULTIPLE) {
            _uiState.value = UiState.Finished
            return
        }

        // Filter 2: Single file check
        if (uri == null) {
            if (action == Intent.ACTION_SEND_MULTIPLE) {
                _uiState.value = UiState.ShowError(AudioShareError.MULTIPLE_FILES)
            } else {
                _uiState.value = UiState.Finished
            }
            return
        }

        // Filter 3: File type validation
        if (!isValidFileType(uri, contentResolver)) {
            _uiState.value = UiState.ShowError(AudioShareError.INVALID_FORMAT)
            return
        }

        // Filter 4: File size validation
        val fileSize = getFileSize(uri, contentResolver)
        // getFileSize returns 0 on failure. That value falls in neither size range, so validation
        // continues to the checklist check.
        if (fileSize > MAX_FILE_SIZE_BYTES) {
            _uiState.value = UiState.ShowError(AudioShareError.FILE_TOO_LARGE)
            return
        }
        // `1 until MIN_FILE_SIZE_BYTES` covers 1 to 1023. For example, a 500-byte file gives
        // FILE_TOO_SMALL.
        if (fileSize in 1 until MIN_FILE_SIZE_BYTES) {
            _uiState.value = UiState.ShowError(AudioShareError.FILE_TOO_SMALL)
            return
        }

        // Filter 5: Active checklist check
        val submissionId = resolveActiveSubmissionId()
        // resolveActiveSubmissionId returns 0 when no source yields a positive id.
        if (submissionId <= 0) {
            _uiState.value = UiState.ShowError(AudioShareError.NO_CHECKLIST)
            return
        }

        // All filters passed
        _uiState.value = UiState.ValidationPassed(submissionId, uri.toString())
    }

    /**
     * Both events overwrite the current state with Finished, whether it was an error or
     * ValidationPassed.
     */
    fun onEvent(event: UiEvent) {
        when (event) {
            UiEvent.Dismiss -> _uiState.value = UiState.Finished
            UiEvent.LearnMore -> {
                // Only transitions to Finished here
                _uiState.value = UiState.Finished
            }
        }
    }

    /**
     * Resolves an active submission ID:
     * 1. activeSubmissionId set by SubmissionActivity
     * 2. Tracking submission with a valid _ID
     * 3. Returns 0 if none found
     */
    private fun resolveActiveSubmissionId(): Long {
        // Path 1: SubmissionActivity
        val activeId = SubmissionActivity.activeSubmissionId
        if (activeId > 0) return activeId

        // Path 2: Tracking submission
        val trackingId = resolveTrackingSubmissionId()
        if (trackingId > 0) return trackingId

        // Path 3: Nothing found
        return 0L
    }

    /**
     * Three things must all hold: TrackService must be running, the "SUBMISSION_ID" preference
     * must be positive, and a Submission row with that _ID must exist. The returned value is the
     * row's own _ID; otherwise the result is 0.
     */
    private fun resolveTrackingSubmissionId(): Long {
        if (!isTrackServiceRunning()) return 0L

        val prefs = PreferenceManager.getDefaultSharedPreferences(appContext)
        val trackingId = prefs.getLong("SUBMISSION_ID", 0L)
        if (trackingId <= 0L) return 0L

        val submission = SQLite.select()
            .from(Submission::class.java)
            .where(`Submission$Table`._ID.eq(trackingId))
            .querySingle()
        return submission?._ID ?: 0L
    }

    /**
     * Checks if TrackService is running using ActivityManager.getRunningServices().
     */
    @Suppress("DEPRECATION")
    private fun isTrackServiceRunning(): Boolean {
        val manager = appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Int.MAX_VALUE asks for every running-service entry. The match below compares fully
        // qualified class names.
        val services: MutableList<ActivityManager.RunningServiceInfo> =
            manager.getRunningServices(Int.MAX_VALUE)
        if (services.isEmpty()) return false
        for (service in services) {
            if (service.service.className == TrackService::class.java.name) {
                return true
            }
        }
        return false
    }

    private fun isValidFileType(uri: Uri, contentResolver: ContentResolver): Boolean {
        // Try MIME type first
        val mimeType = contentResolver.getType(uri)
        // The MIME set admits only audio types, so image and video files do not pass here.
        if (mimeType != null && mimeType in VALID_MIME_TYPES) {
            return true
        }

        // Fallback: file extension check
        val path = uri.path ?: uri.lastPathSegment ?: return false
        // Takes the text after the last dot and lower-cases it. "/rec/Call.MP3" gives "mp3" and
        // passes; a name with no dot gives "" and fails.
        val extension = path.substringAfterLast('.', "").lowercase()
        return extension in VALID_EXTENSIONS
    }

    private fun getFileSize(uri: Uri, contentResolver: ContentResolver): Long {
        return try {
            // Size is read from the file descriptor's statSize; any failure yields 0
            val pfd = contentResolver.openFileDescriptor(uri, "r") ?: return 0L
            // use closes the descriptor once statSize is read. statSize is -1 for a descriptor
            // that is not a regular file, and like 0 that value passes both size checks.
            pfd.use { it.statSize }
        } catch (_: Exception) {
            0L
        }
    }
}
