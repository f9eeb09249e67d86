/*
 * Share target for audio sent from another app (ACTION_SEND of an audio type). AudioShareViewModel checks
 * the share (one wav/mp3/m4a file of a sane size, a checklist in progress); an error shows in
 * AudioShareScreen. A passing file is copied into the app, its details are stored under the
 * shared-audio preferences, and the checklist (SubmissionActivity) is brought up, whose onResume
 * opens AudioShareBottomSheet for the stored file. A still pending earlier share is discarded
 * first.
 */
package edu.nornedor.birds.ebird.activities.audioshare

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.core.content.IntentCompat
import androidx.core.content.edit
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.AndroidEntryPoint
import edu.nornedor.birds.android.commons.util.Log
import edu.nornedor.birds.android.commons.util.Utilities
import edu.nornedor.birds.ebird.activities.SubmissionActivity
import edu.nornedor.birds.ebird.activities.audioshare.AudioShareViewModel.UiState
import edu.nornedor.birds.ebird.activities.audioshare.helpers.AudioFileProcessingUtils
import edu.nornedor.birds.ebird.activities.audioshare.helpers.AudioShareCleanupManager
import edu.nornedor.birds.ebird.ui.theme.EBirdTheme
import javax.inject.Inject
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@AndroidEntryPoint(ComponentActivity::class)
class AudioShareActivity : Hilt_AudioShareActivity() {

    @Inject
    lateinit var cleanupManager: AudioShareCleanupManager

    private val viewModel: AudioShareViewModel by viewModels()

    // True while the passed file is being copied, so a recomposition does not start a second copy.
    private var importing = false

    // The running copy, kept across a rotation so the recreated activity awaits it rather than copying again.
    private var pendingImport: Deferred<Boolean>? = null

    @Deprecated("Deprecated in Java")
    override fun onRetainCustomNonConfigurationInstance(): Any? = pendingImport

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        pendingImport = lastCustomNonConfigurationInstance as? Deferred<Boolean>
        if (viewModel.uiState.value == UiState.Validating) {
            val action = intent.action
            val type = intent.type
            val uri = sharedUri(intent)
            // The checks open the file and read the database, so they run off the main thread.
            lifecycleScope.launch(Dispatchers.IO) {
                viewModel.validate(action, type, uri, contentResolver)
            }
        }
        setContent {
            EBirdTheme {
                val uiState by viewModel.uiState.collectAsStateWithLifecycle()
                LaunchedEffect(uiState) {
                    when (val state = uiState) {
                        is UiState.ValidationPassed -> importAndOpenChecklist(state)
                        UiState.Finished -> finish()
                        else -> Unit
                    }
                }
                AudioShareScreen(uiState = uiState, onEvent = viewModel::onEvent)
            }
        }
    }

    /** The single shared stream; a multi-file share gives null, which the view model reports. */
    private fun sharedUri(intent: Intent): Uri? {
        if (intent.action != Intent.ACTION_SEND) return null
        return IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
            ?: intent.clipData?.takeIf { it.itemCount == 1 }?.getItemAt(0)?.uri
    }

    private fun importAndOpenChecklist(state: UiState.ValidationPassed) {
        if (importing) return
        importing = true
        lifecycleScope.launch {
            val copy = pendingImport
                ?: viewModel.viewModelScope.async(Dispatchers.IO) { importSharedAudio(Uri.parse(state.audioUri)) }
            pendingImport = copy
            val imported = copy.await()
            if (imported) {
                openChecklist(state.submissionId)
            } else {
                Log.e("AudioShareActivity: could not copy the shared audio ${state.audioUri}")
            }
            finish()
        }
    }

    /** Copies the file into the app and stores its details where AudioShareBottomSheet reads them. */
    private fun importSharedAudio(uri: Uri): Boolean {
        val prefs = Utilities.getPrefs(this)
        if (prefs.getString(PREF_URI, null) != null) {
            // An earlier share that was never added: its copies go, and its preferences with them.
            cleanupManager.discardCurrentImport()
        }
        val metadata = AudioFileProcessingUtils.extractAudioMetadata(this, uri)
        val localPath = AudioFileProcessingUtils.copyAudioToCache(this, uri, metadata.fileName)
            ?: return false
        prefs.edit {
            putString(PREF_URI, uri.toString())
            putString("edu.nornedor.birds.ebird.shared_audio_file_name", metadata.fileName)
            putLong("edu.nornedor.birds.ebird.shared_audio_file_size", metadata.fileSize)
            putLong("edu.nornedor.birds.ebird.shared_audio_duration_ms", metadata.durationMs)
            putLong("edu.nornedor.birds.ebird.shared_audio_date", metadata.dateMs)
            putString("edu.nornedor.birds.ebird.shared_audio_local_path", localPath)
        }
        return true
    }

    /**
     * Brings the checklist up in the app's own task: the open SubmissionActivity gets the intent,
     * otherwise (a checklist recording a track in the background) a new one starts with its track.
     */
    private fun openChecklist(submissionId: Long) {
        val intent = Intent(this, SubmissionActivity::class.java)
            .putExtra("edu.nornedor.birds.ebird.intent.extra.submission.id", submissionId)
            .putExtra("EXISTING_SUB", true)
            .putExtra("TRACK_ENABLED", SubmissionActivity.activeSubmissionId != submissionId)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(intent)
    }

    private companion object {
        const val PREF_URI = "edu.nornedor.birds.ebird.shared_audio_uri"
    }
}
