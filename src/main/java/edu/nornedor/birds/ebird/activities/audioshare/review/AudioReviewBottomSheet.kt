/*
 * Hosts the audio review step as a full-height Material bottom sheet whose Compose content is
 * driven by AudioReviewViewModel and SpectrogramViewModel. It runs in one of two modes, chosen by
 * the entry id argument: reviewing a pending import whose values sit in shared preferences, or
 * reviewing a SharedAudioEntry already held by SharedAudioListManager. The review view model emits
 * one-shot effects, and this fragment turns them into navigation. Each move to another sheet
 * (species, metadata or trim) dismisses this sheet and shows the next one on the same parent
 * fragment manager. Finishing copies the preference values into a new entry, commits it, clears
 * the preferences, reports the result through the fragment result API and then opens the
 * observation dialog on the hosting SubmissionActivity.
 */
package edu.nornedor.birds.ebird.activities.audioshare.review

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import dagger.hilt.android.AndroidEntryPoint

import edu.nornedor.birds.android.commons.util.Utilities
import edu.nornedor.birds.ebird.R
import edu.nornedor.birds.ebird.activities.SubmissionActivity
import edu.nornedor.birds.ebird.activities.audioshare.DiscardFileDialog
import edu.nornedor.birds.ebird.activities.audioshare.helpers.AudioShareCleanupManager
import edu.nornedor.birds.ebird.activities.audioshare.helpers.SharedAudioListManager
import edu.nornedor.birds.ebird.activities.audioshare.helpers.formatAudioTime
import edu.nornedor.birds.ebird.activities.audioshare.metadata.MetadataBottomSheet
import edu.nornedor.birds.ebird.activities.audioshare.speciesselection.SpeciesSelectionBottomSheet
import edu.nornedor.birds.ebird.activities.audioshare.speciesselection.SpectrogramViewModel
import edu.nornedor.birds.ebird.activities.audioshare.trim.AudioTrimBottomSheet
import edu.nornedor.birds.ebird.ui.theme.EBirdTheme
import edu.nornedor.birds.ebirdcore.models.SharedAudioEntry

import java.io.File

import javax.inject.Inject

/**
 * Hilt injects the two managers below when the fragment attaches, so they can be used from
 * onCreateView onward.
 */
@AndroidEntryPoint(BottomSheetDialogFragment::class)
class AudioReviewBottomSheet : Hilt_AudioReviewBottomSheet() {

    @Inject
    lateinit var audioListManager: SharedAudioListManager

    @Inject
    lateinit var cleanupManager: AudioShareCleanupManager

    /**
     * The id is read again on every access, and missing arguments or a missing key both give 0L.
     * Example: newInstance() has no arguments, so entryId is 0 and the sheet runs as an import.
     * newInstance(42) gives entry mode, while newInstance(0) also lands in import mode.
     */
    private val entryId: Long get() = arguments?.getLong(ARG_ENTRY_ID, 0L) ?: 0L

    // Without an entry id the sheet reviews a fresh import instead of an existing entry
    private val isImportSequence: Boolean get() = entryId == 0L

    /**
     * The sheet is expanded only once the dialog is shown, because the design_bottom_sheet
     * container is looked up among the dialog's views at that point. If that view is absent, the
     * dialog keeps its default behavior.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        dialog.setOnShowListener {
            val bottomSheet = dialog.findViewById<FrameLayout>(
                com.google.android.material.R.id.design_bottom_sheet
            )
            if (bottomSheet != null) {
                val behavior = BottomSheetBehavior.from(bottomSheet)
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
                // With skipCollapsed set, dragging the sheet down hides it instead of stopping at
                // a peek height.
                behavior.skipCollapsed = true
                val layoutParams = bottomSheet.layoutParams
                // Stretches the container to the parent's full height, so the Compose content is
                // not limited to its measured size.
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            }
        }
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return ComposeView(requireContext()).apply {
            // The composition, together with the effect collectors launched inside it, lives as
            // long as the fragment's view lifecycle rather than as long as the view stays attached
            // to a window.
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
            )
            setContent {
                EBirdTheme {
                    // Both view models come from the nearest ViewModelStoreOwner, so they survive
                    // recomposition instead of being recreated with it.
                    val viewModel = viewModel<AudioReviewViewModel>()
                    val spectrogramViewModel = viewModel<SpectrogramViewModel>()
                    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
                    val spectrogramState by spectrogramViewModel.uiState.collectAsStateWithLifecycle()
                    // Uses remember, not rememberSaveable, so a pending discard prompt is not
                    // restored if the content is rebuilt.
                    val showDiscardDialog = remember { mutableStateOf(false) }

                    // Keyed on Unit, this runs once when the content first composes. It loads
                    // either the pending import or the stored entry for entryId.
                    LaunchedEffect(Unit) {
                        if (isImportSequence) {
                            viewModel.init(true)
                        } else {
                            viewModel.initFromEntry(entryId)
                        }
                    }

                    // Re-runs whenever the review state reports a different audio path. A null
                    // path skips spectrogram setup until a path arrives.
                    LaunchedEffect(uiState.audioFilePath) {
                        uiState.audioFilePath?.let {
                            spectrogramViewModel.init(it)
                        }
                    }

                    LaunchedEffect(Unit) {
                        // Collects one-shot effects for as long as the composition lives, and each
                        // branch picks its handling by isImportSequence.
                        viewModel.effects.collect { effect ->
                            when (effect) {
                                // The order matters here. The entry must be committed before
                                // navigateToObservationDetails reads the last entry in the list,
                                // and the result is set while this fragment is still attached.
                                AudioReviewViewModel.UiEffect.NavigateNext -> {
                                    commitAudioToList()
                                    setFragmentResult(
                                        RESULT_KEY_AUDIO_COMMITTED,
                                        bundleOf(RESULT_BUNDLE_KEY to true)
                                    )
                                    navigateToObservationDetails()
                                }
                                AudioReviewViewModel.UiEffect.GoBack -> {
                                    // In import mode, going back returns to the metadata sheet;
                                    // for an existing entry it simply closes.
                                    if (isImportSequence) navigateBackToMetadata()
                                    else dismiss()
                                }
                                AudioReviewViewModel.UiEffect.NavigateToSpecies -> navigateToSpeciesSelection()
                                AudioReviewViewModel.UiEffect.NavigateToMetadata -> navigateToMetadata()
                                AudioReviewViewModel.UiEffect.NavigateToTrim -> navigateToTrim()
                                AudioReviewViewModel.UiEffect.Dismissed -> {
                                    // Closing an import first asks for confirmation through
                                    // DiscardFileDialog instead of dropping the file directly.
                                    if (isImportSequence) showDiscardDialog.value = true
                                    else dismiss()
                                }
                                is AudioReviewViewModel.UiEffect.ShareFile -> {
                                    shareAudioFile(effect.filePath)
                                }
                                AudioReviewViewModel.UiEffect.RecordingRemoved -> {
                                    // An import is discarded through the cleanup manager and sends
                                    // no fragment result. An existing entry is removed from the
                                    // list, and the parent is told with an empty bundle under
                                    // RESULT_KEY_AUDIO_REMOVED.
                                    if (isImportSequence) {
                                        cleanupManager.discardCurrentImport()
                                    } else {
                                        audioListManager.removeEntry(entryId)
                                        setFragmentResult(
                                            RESULT_KEY_AUDIO_REMOVED,
                                            Bundle()
                                        )
                                    }
                                    dismiss()
                                }
                            }
                        }
                    }

                    // Playback and seeking go straight to the spectrogram view model. All other
                    // user events go to the review view model, which may answer with the effects
                    // collected above.
                    AudioReviewContent(
                        uiState = uiState,
                        spectrogramState = spectrogramState,
                        onEvent = viewModel::onEvent,
                        onPlayPause = spectrogramViewModel::onPlayPause,
                        onSeek = spectrogramViewModel::onSeek,
                    )

                    // Discard removes the pending import and closes the sheet, while continue only
                    // hides the dialog and leaves the review open.
                    if (showDiscardDialog.value) {
                        DiscardFileDialog(
                            onDiscard = {
                                cleanupManager.discardCurrentImport()
                                showDiscardDialog.value = false
                                dismiss()
                            },
                            onContinue = { showDiscardDialog.value = false }
                        )
                    }
                }
            }
        }
    }

    /**
     * Shows a MetadataBottomSheet built without the import flag that navigateToMetadata passes.
     */
    private fun navigateBackToMetadata() {
        // The fragment manager is captured before dismiss() so the next sheet is shown on the same
        // manager that held this one; the same pattern repeats in the navigation methods below.
        val fm = parentFragmentManager
        dismiss()
        val metadataSheet = MetadataBottomSheet.newInstance()
        metadataSheet.show(fm, "MetadataBottomSheet")
    }

    /**
     * Builds the species sheet's header from one of two sources: preference values for an import,
     * or the stored entry otherwise.
     */
    private fun navigateToSpeciesSelection() {
        val fm = parentFragmentManager
        dismiss()
        if (isImportSequence) {
            val prefs = Utilities.getPrefs(requireContext())
            val fileName = prefs.getString(
                "edu.nornedor.birds.ebird.shared_audio_file_name", ""
            ) ?: ""
            val fileSize = prefs.getLong(
                "edu.nornedor.birds.ebird.shared_audio_file_size", 0L
            )
            val durationMs = prefs.getLong(
                "edu.nornedor.birds.ebird.shared_audio_duration_ms", 0L
            )
            // The metadata line is the formatted duration, a middle dot, then the locale-formatted
            // file size. Missing values read as 0.
            val dateStr = formatAudioTime(durationMs) +
                " \u00B7 " + android.text.format.Formatter
                .formatFileSize(requireContext(), fileSize)
            val sheet = SpeciesSelectionBottomSheet.newInstance(
                fileName = fileName,
                metadata = dateStr,
                isImportSequence = true,
            )
            sheet.show(fm, "SpeciesSelectionBottomSheet")
        } else {
            // A missing entry falls back to zero duration and size, with the audio_file_fallback
            // string as its name.
            val entry = audioListManager.getById(entryId)
            val durationMs = entry?.durationMs ?: 0L
            val fileSize = entry?.fileSize ?: 0L
            val fileName = entry?.displayName()
                ?: getString(R.string.audio_file_fallback)
            val dateStr = formatAudioTime(durationMs) +
                " \u00B7 " + android.text.format.Formatter
                .formatFileSize(requireContext(), fileSize)
            // Prefers the trimmed file when its path is non-empty and the file exists, then the
            // original local path, then null. Example: trimmedPath "" and localPath "/a.m4a" give
            // "/a.m4a", and a trimmedPath pointing to a deleted file also falls back to "/a.m4a".
            // An empty localPath then yields null.
            val trimmedPath = entry?.trimmedPath?.let {
                if (it.isNotEmpty() && File(it).exists()) it
                else null
            } ?: entry?.localPath?.ifEmpty { null }
            val sheet = SpeciesSelectionBottomSheet.newInstanceForEntry(
                entryId = entryId,
                fileName = fileName,
                metadata = dateStr,
                audioPath = trimmedPath,
            )
            sheet.show(fm, "SpeciesSelectionBottomSheet")
        }
    }

    /**
     * Import mode passes the import flag, and entry mode passes the id so the metadata sheet
     * targets that entry.
     */
    private fun navigateToMetadata() {
        val fm = parentFragmentManager
        dismiss()
        if (isImportSequence) {
            val sheet = MetadataBottomSheet.newInstance(isImportSequence = true)
            sheet.show(fm, "MetadataBottomSheet")
        } else {
            val sheet = MetadataBottomSheet.newInstanceForEntry(entryId)
            sheet.show(fm, "MetadataBottomSheet")
        }
    }

    /**
     * Uses the same split as navigateToMetadata: the import flag or the entry id decides what the
     * trim sheet opens.
     */
    private fun navigateToTrim() {
        val fm = parentFragmentManager
        dismiss()
        if (isImportSequence) {
            val trimSheet = AudioTrimBottomSheet.newInstance(isImportSequence = true)
            trimSheet.show(fm, "AudioTrimBottomSheet")
        } else {
            val trimSheet =
                AudioTrimBottomSheet.newInstanceForEntry(entryId)
            trimSheet.show(fm, "AudioTrimBottomSheet")
        }
    }

    /**
     * Turns the pending import's preference values into a SharedAudioEntry. Without a stored
     * species code, it returns before committing anything.
     */
    private fun commitAudioToList() {
        val prefs = Utilities.getPrefs(requireContext())
        val speciesCode = prefs.getString(
            "edu.nornedor.birds.ebird.shared_audio_species_code", null
        ) ?: return

        // Throws ClassCastException unless the host activity is a SubmissionActivity. The new
        // entry is linked to that activity's current submission id.
        val activity = requireActivity() as SubmissionActivity
        val submissionId = activity.getSubmissionSession()
            .getSubmission()._ID

        val entry = SharedAudioEntry().apply {
            this.submissionId = submissionId
            this.speciesCode = speciesCode
            this.speciesName = prefs.getString(
                "edu.nornedor.birds.ebird.shared_audio_species_name", ""
            ) ?: ""
            this.speciesSciName = prefs.getString(
                "edu.nornedor.birds.ebird.shared_audio_species_sci_name", ""
            ) ?: ""
            this.fileName = prefs.getString(
                "edu.nornedor.birds.ebird.shared_audio_file_name", ""
            ) ?: ""
            this.fileSize = prefs.getLong(
                "edu.nornedor.birds.ebird.shared_audio_file_size", 0L
            )
            this.durationMs = prefs.getLong(
                "edu.nornedor.birds.ebird.shared_audio_duration_ms", 0L
            )
            this.dateMs = prefs.getLong(
                "edu.nornedor.birds.ebird.shared_audio_date", 0L
            )
            this.localPath = prefs.getString(
                "edu.nornedor.birds.ebird.shared_audio_local_path", ""
            ) ?: ""
            // Unlike the other strings, a missing trimmed path stays null instead of becoming
            // empty.
            this.trimmedPath = prefs.getString(
                "edu.nornedor.birds.ebird.shared_audio_trimmed_path", null
            )
            this.mediaNotes = prefs.getString(
                "edu.nornedor.birds.ebird.shared_audio_media_notes", ""
            ) ?: ""
            this.recorder = prefs.getString(
                "edu.nornedor.birds.ebird.shared_audio_recorder", ""
            ) ?: ""
        }

        audioListManager.commit(entry)
        // The preferences are cleared only after every value has been read and the entry
        // committed, because the reads above depend on them.
        cleanupManager.clearScalarPrefs()
    }

    /**
     * Opens the observation dialog for the species of the last entry in the list; the NavigateNext
     * branch calls commitAudioToList just before this.
     */
    private fun navigateToObservationDetails() {
        // The activity is taken before dismiss() so it can still be reached once this fragment is
        // removed.
        val activity = requireActivity() as SubmissionActivity
        val latestEntry = audioListManager.getAll().lastOrNull()
        val speciesCode = latestEntry?.speciesCode
        dismiss()
        if (!speciesCode.isNullOrBlank()) {
            // Posting defers the call to a later main-thread message, after this effect handler
            // returns. A blank or missing species code opens nothing.
            activity.window.decorView.post {
                activity.getMainFragment().openObsDialogFromIntent(speciesCode)
            }
        }
    }

    private fun shareAudioFile(filePath: String) {
        val file = File(filePath)
        // A missing file is ignored without any message.
        if (!file.exists()) return
        // The authority must match a FileProvider declared by the app. getUriForFile throws
        // IllegalArgumentException for files outside that provider's configured paths.
        val uri = androidx.core.content.FileProvider
            .getUriForFile(
                requireContext(),
                "${requireContext().packageName}.fileprovider",
                file
            )
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "audio/*"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Lets the receiving app chosen by the user read the content URI without holding
            // storage permissions.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(Intent.createChooser(
            shareIntent,
            getString(R.string.audio_review_share)
        ))
    }

    companion object {
        const val TAG = "AudioReviewBottomSheet"
        /**
         * Set when NavigateNext is handled, with RESULT_BUNDLE_KEY mapped to true.
         */
        const val RESULT_KEY_AUDIO_COMMITTED = "audio_committed"
        /**
         * Sent with an empty bundle, and only in entry mode.
         */
        const val RESULT_KEY_AUDIO_REMOVED = "audio_removed"
        const val RESULT_BUNDLE_KEY = "audio_committed_result"

        private const val ARG_ENTRY_ID = "arg_entry_id"

        /**
         * Creates an import-mode sheet, since no arguments means an entry id of 0.
         */
        @JvmStatic
        fun newInstance() = AudioReviewBottomSheet()

        /**
         * Creates an entry-mode sheet for a nonzero id; passing 0 gives import mode.
         */
        @JvmStatic
        fun newInstance(entryId: Long) = AudioReviewBottomSheet().apply {
            arguments = Bundle().apply {
                putLong(ARG_ENTRY_ID, entryId)
            }
        }
    }
}
