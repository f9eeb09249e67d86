/*
 * Lets the user edit the media notes and recorder of a shared audio clip in a full-height Compose
 * bottom sheet, then moves on to the review or trim sheet. The fragment arguments pick the mode:
 * with the import flag false and a nonzero entry id, values are loaded from and saved to that list
 * entry; otherwise they go through fixed shared-preferences keys. The ViewModel's effects stream
 * drives control: Saved and NavigateNext persist the current UI state before navigating, GoBack
 * navigates without saving, and Dismissed asks for discard confirmation. Species name is read in
 * but only notes and recorder are written back.
 */
package edu.nornedor.birds.ebird.activities.audioshare.metadata

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.content.edit
import androidx.core.view.WindowCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.android.material.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import dagger.hilt.android.AndroidEntryPoint
import edu.nornedor.birds.android.commons.util.Utilities
import edu.nornedor.birds.ebird.activities.audioshare.DiscardFileDialog
import edu.nornedor.birds.ebird.activities.audioshare.helpers.AudioShareCleanupManager
import edu.nornedor.birds.ebird.activities.audioshare.helpers.SharedAudioListManager
import edu.nornedor.birds.ebird.activities.audioshare.review.AudioReviewBottomSheet
import edu.nornedor.birds.ebird.activities.audioshare.trim.AudioTrimBottomSheet
import edu.nornedor.birds.ebird.ui.theme.EBirdTheme
import javax.inject.Inject

/**
 * Bottom sheet for editing the media notes and recorder of shared audio.
 *
 * Works with [MetadataViewModel]. During the import sequence the values are
 * stored in SharedPreferences; when editing an existing list entry they are
 * saved on that entry.
 */
@AndroidEntryPoint(BottomSheetDialogFragment::class)
class MetadataBottomSheet : Hilt_MetadataBottomSheet() {

    /**
     * Used to look up the entry by id, both when loading initial values and in saveMetadata.
     */
    @Inject
    lateinit var audioListManager: SharedAudioListManager

    /**
     * Called only when the user confirms the discard dialog.
     */
    @Inject
    lateinit var cleanupManager: AudioShareCleanupManager

    // Show the sheet fully expanded at full height
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Sheet settings are applied in the show listener, once the dialog layout holds the
        // design_bottom_sheet container; if that view is not found the sheet keeps its default
        // behaviour.
        return (super.onCreateDialog(savedInstanceState) as BottomSheetDialog).apply {
            setOnShowListener {
                val bottomSheet = findViewById<FrameLayout>(R.id.design_bottom_sheet)
                bottomSheet?.let { sheet ->
                    val behavior = BottomSheetBehavior.from(sheet)
                    behavior.state = BottomSheetBehavior.STATE_EXPANDED
                    // With skipCollapsed, dragging down hides the sheet instead of stopping at the
                    // peek height.
                    behavior.skipCollapsed = true
                    sheet.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                }
                // The window does not resize or pan for the keyboard; insets are handled by the content.
                window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
                // Content draws behind the system bars, so the Compose content must apply bar and
                // keyboard insets itself.
                window?.let { WindowCompat.setDecorFitsSystemWindows(it, false) }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = ComposeView(requireContext()).apply {
        // The composition is disposed with the fragment's view lifecycle rather than when the view
        // is detached.
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        setContent {
            EBirdTheme {
                // Resolved from the composition's ViewModelStoreOwner, so the same instance
                // survives recomposition.
                val vm: MetadataViewModel = viewModel()
                val state by vm.uiState.collectAsStateWithLifecycle()
                // Held with remember rather than saved state, so these flags reset when the
                // composition is recreated.
                var showHelpScreen by remember { mutableStateOf(false) }

                var showDiscardDialog by remember { mutableStateOf(false) }

                // Runs once when the content enters composition.
                LaunchedEffect(Unit) {
                    // A missing bundle or flag means import sequence; an entry id of 0 means no
                    // entry.
                    val isImportSequence = arguments?.getBoolean(ARG_IS_IMPORT_SEQUENCE, true) ?: true
                    val entryId = arguments?.getLong(ARG_ENTRY_ID, 0L) ?: 0L

                    // Example: newInstanceForEntry(42) gives false and 42, so entry 42 is loaded;
                    // newInstance(false) gives false and 0, so values come from preferences with
                    // isImportSequence false.
                    if (!isImportSequence && entryId != 0L) {
                        // If no entry has this id, notes and species fall back to empty and
                        // recorder to null.
                        val entry = audioListManager.getById(entryId)
                        vm.init(
                            speciesName = entry?.speciesName ?: "",
                            mediaNotes  = entry?.mediaNotes  ?: "",
                            recorder    = entry?.recorder,
                            isImportSequence = false,
                        )
                    } else {
                        val prefs = Utilities.getPrefs(requireContext())
                        // Recorder is null when the key was never stored and empty when an empty
                        // string was stored, so the two cases stay distinct.
                        vm.init(
                            speciesName = prefs.getString("edu.nornedor.birds.ebird.shared_audio_species_name", "") ?: "",
                            mediaNotes  = prefs.getString("edu.nornedor.birds.ebird.shared_audio_media_notes",  "") ?: "",
                            recorder    = if (prefs.contains("edu.nornedor.birds.ebird.shared_audio_recorder"))
                                prefs.getString("edu.nornedor.birds.ebird.shared_audio_recorder", "") ?: "" else null,
                            isImportSequence = isImportSequence,
                        )
                    }
                }

                LaunchedEffect(Unit) {
                    // Suspends for the life of the composition, handling each effect as it is
                    // emitted.
                    vm.effects.collect { effect ->
                        when (effect) {
                            is MetadataViewModel.UiEffect.Saved         -> { saveMetadata(vm); if (isFromReview()) navigateToReview() else dismiss() }
                            is MetadataViewModel.UiEffect.GoBack        -> { if (isFromReview()) navigateToReview() else navigateBackToTrim() }
                            is MetadataViewModel.UiEffect.NavigateNext  -> { saveMetadata(vm); navigateToReview() }
                            is MetadataViewModel.UiEffect.Dismissed     -> { showDiscardDialog = true }
                            is MetadataViewModel.UiEffect.ShowInfo      -> { showHelpScreen = true }
                        }
                    }
                }

                MetadataContent(
                    uiState = state,
                    onEvent = vm::onEvent,
                )
                if (showHelpScreen) {
                    MetadataHelpScreen(onDismiss = { showHelpScreen = false })
                }
                // Discard removes the current import and closes the sheet; Continue only hides the
                // dialog.
                if (showDiscardDialog) {
                    DiscardFileDialog(
                        onDiscard = {
                            cleanupManager.discardCurrentImport()
                            showDiscardDialog = false
                            dismiss()
                        },
                        onContinue = { showDiscardDialog = false },
                    )
                }
            }
        }
    }

    /**
     * Mirrors the load branch in onCreateView, using the state value at the moment of the call.
     */
    private fun saveMetadata(vm: MetadataViewModel) {
        val state = vm.uiState.value
        val isImportSequence = arguments?.getBoolean(ARG_IS_IMPORT_SEQUENCE, true) ?: true
        val entryId = arguments?.getLong(ARG_ENTRY_ID, 0L) ?: 0L

        if (!isImportSequence && entryId != 0L) {
            val entry = audioListManager.getById(entryId)
            // A missing entry is skipped without error.
            if (entry != null) {
                entry.mediaNotes = state.mediaNotes
                entry.recorder = state.recorder
                entry.save()
            }
        } else {
            val prefs = Utilities.getPrefs(requireContext())
            // The core-ktx edit block applies the changes asynchronously by default; a null
            // recorder removes the key, so the next load reads it back as null.
            prefs.edit {
                putString("edu.nornedor.birds.ebird.shared_audio_media_notes", state.mediaNotes)
                putString("edu.nornedor.birds.ebird.shared_audio_recorder", state.recorder)
            }
        }
    }

    /**
     * The manager is read before dismiss so the next sheet is shown on the same parent manager
     * after this one closes.
     */
    private fun navigateToReview() {
        val fragmentManager = parentFragmentManager
        // If we were editing an entry, go back to the review for that same entry
        val entryId = arguments?.getLong(ARG_ENTRY_ID, 0L) ?: 0L
        dismiss()
        // Example: a sheet made for entry 42 reopens the review for entry 42; the import sequence
        // opens the review with no entry.
        if (entryId != 0L) {
            AudioReviewBottomSheet.newInstance(entryId).show(fragmentManager, "AudioReviewBottomSheet")
        } else {
            AudioReviewBottomSheet.newInstance().show(fragmentManager, "AudioReviewBottomSheet")
        }
    }

    private fun navigateBackToTrim() {
        val fragmentManager = parentFragmentManager
        dismiss()
        // Reached from GoBack only when the import flag is true, returning to the trim step.
        AudioTrimBottomSheet.newInstance().show(fragmentManager, "AudioTrimBottomSheet")
    }

    /**
     * True whenever the import flag is false, even with no entry id, as with newInstance(false).
     */
    private fun isFromReview(): Boolean =
        !(arguments?.getBoolean(ARG_IS_IMPORT_SEQUENCE, true) ?: true)

    companion object {
        const val TAG = "MetadataBottomSheet"
        private const val ARG_IS_IMPORT_SEQUENCE = "arg_is_import_sequence"
        private const val ARG_ENTRY_ID = "arg_entry_id"

        /**
         * Create a new instance for the import sequence.
         */
        @JvmStatic
        fun newInstance(isImportSequence: Boolean = true): MetadataBottomSheet =
            MetadataBottomSheet().apply {
                // Arguments are kept across fragment recreation, so the mode is restored with the
                // sheet.
                arguments = Bundle().apply {
                    putBoolean(ARG_IS_IMPORT_SEQUENCE, isImportSequence)
                }
            }

        /**
         * Create a new instance for editing an existing list entry.
         */
        @JvmStatic
        fun newInstanceForEntry(entryId: Long): MetadataBottomSheet =
            MetadataBottomSheet().apply {
                // Setting the flag false together with a nonzero id is the only combination that
                // makes the sheet load and save a list entry.
                arguments = Bundle().apply {
                    putBoolean(ARG_IS_IMPORT_SEQUENCE, false)
                    putLong(ARG_ENTRY_ID, entryId)
                }
            }
    }
}
