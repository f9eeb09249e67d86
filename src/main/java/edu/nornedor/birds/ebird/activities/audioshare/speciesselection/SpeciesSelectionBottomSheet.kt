/*
 * Hosts a full-height bottom sheet whose Compose screen lets the user pick a species for a shared
 * audio recording, in one of two modes set by its arguments: the import sequence or a return from
 * review. The Compose tree collects a species view model's state and one-shot effects, and a
 * spectrogram view model plays the chosen audio file. Effects either set local flags that show
 * dialogs, or save the species to shared preferences and then swap this sheet for the trim or
 * review sheet. Shared preferences link this sheet to the others, holding the audio paths it reads
 * and the species fields it writes.
 */
package edu.nornedor.birds.ebird.activities.audioshare.speciesselection

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.content.edit
import androidx.core.os.bundleOf
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.raizlabs.android.dbflow.sql.language.SQLite

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import dagger.hilt.android.AndroidEntryPoint

import edu.nornedor.birds.android.commons.util.Utilities
import edu.nornedor.birds.ebird.R
import edu.nornedor.birds.ebird.activities.SubmissionActivity
import edu.nornedor.birds.ebird.activities.audioshare.DiscardFileDialog
import edu.nornedor.birds.ebird.activities.audioshare.helpers.AudioShareCleanupManager
import edu.nornedor.birds.ebird.activities.audioshare.helpers.SharedAudioListManager
import edu.nornedor.birds.ebird.activities.audioshare.review.AudioReviewBottomSheet
import edu.nornedor.birds.ebird.activities.audioshare.trim.AudioTrimBottomSheet
import edu.nornedor.birds.ebird.ui.theme.EBirdTheme
import edu.nornedor.birds.ebirdcore.models.Taxon
import edu.nornedor.birds.ebirdcore.models.`Taxon$Table`

import java.io.File

import javax.inject.Inject

@AndroidEntryPoint(BottomSheetDialogFragment::class)
class SpeciesSelectionBottomSheet : Hilt_SpeciesSelectionBottomSheet() {

    /**
     * Used only in storeSelectedSpecies, to load the review entry for entryId.
     */
    @Inject
    lateinit var audioListManager: SharedAudioListManager

    /**
     * Used only when the user confirms the discard dialog.
     */
    @Inject
    lateinit var cleanupManager: AudioShareCleanupManager

    companion object {

        const val TAG = "SpeciesSelectionBottomSheet"
        /**
         * Argument keys. ARG_ENTRY_ID and ARG_AUDIO_PATH are written only by newInstanceForEntry.
         */
        private const val ARG_FILE_NAME = "arg_file_name"
        private const val ARG_METADATA = "arg_metadata"
        private const val ARG_IS_IMPORT_SEQUENCE = "arg_is_import_sequence"
        private const val ARG_ENTRY_ID = "arg_entry_id"
        private const val ARG_AUDIO_PATH = "arg_audio_path"

        /**
         * Import-sequence entry point. No entry id is stored, so entryId reads 0 and
         * isFromReview() is false unless false is passed explicitly.
         */
        @JvmStatic
        fun newInstance(
            fileName: String,
            metadata: String,
            isImportSequence: Boolean = true
        ): SpeciesSelectionBottomSheet {
            return SpeciesSelectionBottomSheet().apply {
                arguments = bundleOf(
                    ARG_FILE_NAME to fileName,
                    ARG_METADATA to metadata,
                    ARG_IS_IMPORT_SEQUENCE to isImportSequence
                )
            }
        }

        /**
         * Review entry point. ARG_IS_IMPORT_SEQUENCE is always false here, so isFromReview()
         * returns true.
         */
        @JvmStatic
        fun newInstanceForEntry(
            entryId: Long,
            fileName: String,
            metadata: String,
            audioPath: String? = null
        ): SpeciesSelectionBottomSheet {
            return SpeciesSelectionBottomSheet().apply {
                arguments = bundleOf(
                    ARG_ENTRY_ID to entryId,
                    ARG_FILE_NAME to fileName,
                    ARG_METADATA to metadata,
                    ARG_IS_IMPORT_SEQUENCE to false
                ).also { bundle ->
                    audioPath?.let { bundle.putString(ARG_AUDIO_PATH, it) }
                }
            }
        }
    }

    /**
     * 0 means "no entry"; a sheet built by newInstance has no such key, so getLong returns the 0
     * default.
     */
    private val entryId: Long
        get() = arguments?.getLong(ARG_ENTRY_ID, 0L) ?: 0L

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // The sheet view is looked up when the dialog shows; if it is not found, the default
        // bottom sheet behaviour stays.
        dialog.setOnShowListener {
            val sheet = dialog.findViewById<FrameLayout>(
                com.google.android.material.R.id.design_bottom_sheet
            )
            sheet?.let {
                val behavior = BottomSheetBehavior.from(it)
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
                // With skipCollapsed, dragging down from expanded hides the sheet instead of
                // stopping at the collapsed height.
                behavior.skipCollapsed = true
                it.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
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
            // The composition is disposed when the fragment's view lifecycle is destroyed, not
            // when the ComposeView is detached.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                EBirdTheme {
                    val viewModel: SpeciesSelectionViewModel = viewModel()
                    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
                    val spectrogramVm: SpectrogramViewModel = viewModel()
                    val spectrogramState by spectrogramVm.uiState.collectAsStateWithLifecycle()
                    // These flags use remember, not rememberSaveable, so an open dialog is lost if
                    // the view is recreated.
                    var showSearchConfirmDialog by remember { mutableStateOf(false) }
                    var showRareBirdDialog by remember { mutableStateOf(false) }
                    var showHelpScreen by remember { mutableStateOf(false) }
                    var showDiscardDialog by remember { mutableStateOf(false) }

                    // Falls back to a string resource when no file name argument was given.
                    val fileName = remember {
                        arguments?.getString(ARG_FILE_NAME)
                            ?: getString(R.string.audio_file_fallback)
                    }
                    val metadata = remember { arguments?.getString(ARG_METADATA) ?: "" }

                    // Wrapping the call in remember runs it once, during the first composition, so
                    // the header is set before the first frame and never again on recomposition.
                    remember { viewModel.setHeaderInfo(fileName, metadata) }

                    LaunchedEffect(Unit) {
                        // Precondition: the host must be SubmissionActivity with a non-null
                        // submissionSession, otherwise the cast or the !! throws.
                        val activity = requireActivity() as SubmissionActivity
                        viewModel.init(activity.submissionSession!!, fileName, metadata)

                        // Initialize spectrogram with audio file (use trimmed audio if available)
                        var audioPath = arguments?.getString(ARG_AUDIO_PATH)
                        // Path choice example: with no argument, a stored trimmed path whose file
                        // exists wins. If that path is empty or its file was deleted, the stored
                        // local path is used, and it may itself be null when passed to init.
                        if (audioPath == null) {
                            val prefs = Utilities.getPrefs(requireContext())
                            val trimmedPath = prefs.getString(
                                "edu.nornedor.birds.ebird.shared_audio_trimmed_path", null
                            )
                            audioPath = if (trimmedPath.isNullOrEmpty() || !File(trimmedPath).exists()) {
                                prefs.getString("edu.nornedor.birds.ebird.shared_audio_local_path", null)
                            } else {
                                trimmedPath
                            }
                        }
                        spectrogramVm.init(audioPath)
                    }

                    // collect suspends for the whole life of the composition, so it runs in its
                    // own LaunchedEffect apart from the one-time initialisation.
                    LaunchedEffect(Unit) {
                        viewModel.effects.collect { effect ->
                            when (effect) {
                                is SpeciesSelectionViewModel.UiEffect.SpeciesChosen -> {
                                    // The species is written to preferences before this sheet
                                    // dismisses itself and opens the next one.
                                    storeSelectedSpecies(effect.speciesCode, effect.speciesName)
                                    if (isFromReview()) {
                                        navigateToReview()
                                    } else {
                                        navigateToTrimScreen()
                                    }
                                }

                                is SpeciesSelectionViewModel.UiEffect.GoBack -> {
                                    // Back from review reopens review. In the import sequence it
                                    // asks whether to discard the file instead.
                                    if (isFromReview()) {
                                        navigateBackToReview()
                                    } else {
                                        showDiscardDialog = true
                                    }
                                }

                                is SpeciesSelectionViewModel.UiEffect.Dismissed -> {
                                    // Dismissal always asks about discarding, whatever the mode.
                                    showDiscardDialog = true
                                }

                                is SpeciesSelectionViewModel.UiEffect.ShowSearchEntireDbConfirmation -> {
                                    showSearchConfirmDialog = true
                                }

                                is SpeciesSelectionViewModel.UiEffect.ShowRareBirdAlert -> {
                                    showRareBirdDialog = true
                                }

                                is SpeciesSelectionViewModel.UiEffect.ShowInfo -> {
                                    showHelpScreen = true
                                }
                            }
                        }
                    }

                    // Species events go straight to the view model. Spectrogram playback and
                    // seeking are handled by the separate spectrogram view model.
                    SpeciesSelectionContent(
                        uiState = uiState,
                        onEvent = viewModel::onEvent,
                        spectrogramState = spectrogramState,
                        onSpectrogramPlayPause = spectrogramVm::onPlayPause,
                        onSpectrogramSeek = spectrogramVm::onSeek
                    )

                    if (showHelpScreen) SpecieSelectionHelpScreen(
                        onDismiss = { showHelpScreen = false }
                    )

                    if (showSearchConfirmDialog) {
                        // Confirming clears the flag and sends the confirmation back to the view
                        // model. Dismissing only hides the dialog.
                        SearchEntireDbConfirmationDialog(
                            onConfirm = {
                                showSearchConfirmDialog = false
                                viewModel.onEvent(
                                    SpeciesSelectionViewModel.UiEvent.ConfirmSearchEntireDatabase
                                )
                            },
                            onDismiss = {
                                showSearchConfirmDialog = false
                            }
                        )
                    }

                    if (showRareBirdDialog) {
                        RareBirdAlertDialog(
                            onConfirm = {
                                showRareBirdDialog = false
                                viewModel.onEvent(
                                    SpeciesSelectionViewModel.UiEvent.ConfirmRareBird
                                )
                            },
                            onDismiss = {
                                showRareBirdDialog = false
                            }
                        )
                    }

                    if (showDiscardDialog) {
                        // Discard cleans up the import, then closes this sheet. Continue hides
                        // only the dialog and leaves the sheet open.
                        DiscardFileDialog(
                            onDiscard = {
                                cleanupManager.discardCurrentImport()
                                showDiscardDialog = false
                                dismiss()
                            },
                            onContinue = {
                                showDiscardDialog = false
                            }
                        )
                    }
                }
            }
        }
    }

    /**
     * Looks up the scientific name by species code through DBFlow. If no Taxon row matches, an
     * empty string is stored.
     */
    private fun storeSelectedSpecies(speciesCode: String, speciesName: String) {
        val taxon = SQLite.select()
            .from(Taxon::class.java)
            .where(`Taxon$Table`.speciesCode.eq(speciesCode))
            .querySingle()
        val sciName = taxon?.scientificName ?: ""

        // The entry branch needs both the review flag and a non-zero id. From review with id 0,
        // the else branch writes only the species keys. If the id finds no entry, nothing at all
        // is written.
        if (isFromReview() && entryId != 0L) {
            // From review — move the entry and species info into shared prefs and remove the entry from the DB
            val entry = audioListManager.getById(entryId)
            if (entry != null) {
                val prefs = Utilities.getPrefs(requireContext())
                // The KTX edit block calls apply() by default, so the write is asynchronous.
                prefs.edit {
                    putString(
                        "edu.nornedor.birds.ebird.shared_audio_file_name",
                        entry.fileName ?: ""
                    )
                    putLong("edu.nornedor.birds.ebird.shared_audio_file_size", entry.fileSize)
                    putLong("edu.nornedor.birds.ebird.shared_audio_duration_ms", entry.durationMs)
                    putLong("edu.nornedor.birds.ebird.shared_audio_date", entry.dateMs)
                    putString(
                        "edu.nornedor.birds.ebird.shared_audio_local_path",
                        entry.localPath ?: ""
                    )
                    // The trimmed path is cleared so that later path lookups, like the spectrogram
                    // setup above, fall back to this entry's local path.
                    remove("edu.nornedor.birds.ebird.shared_audio_trimmed_path")
                    putString(
                        "edu.nornedor.birds.ebird.shared_audio_media_notes",
                        entry.mediaNotes ?: ""
                    )
                    putString(
                        "edu.nornedor.birds.ebird.shared_audio_recorder",
                        entry.recorder ?: ""
                    )
                    putString(
                        "edu.nornedor.birds.ebird.shared_audio_species_code",
                        speciesCode
                    )
                    putString(
                        "edu.nornedor.birds.ebird.shared_audio_species_name",
                        speciesName
                    )
                    putString(
                        "edu.nornedor.birds.ebird.shared_audio_species_sci_name",
                        sciName
                    )
                }
                // The entry is deleted only after its fields are copied to preferences, so its
                // data then lives only there until it is stored again.
                entry.delete()
            }
        } else {
            val prefs = Utilities.getPrefs(requireContext())
            // In the import sequence only the three species keys change. The audio file keys
            // already stored are left as they are.
            prefs.edit {
                putString(
                    "edu.nornedor.birds.ebird.shared_audio_species_code",
                    speciesCode
                )
                putString(
                    "edu.nornedor.birds.ebird.shared_audio_species_name",
                    speciesName
                )
                putString(
                    "edu.nornedor.birds.ebird.shared_audio_species_sci_name",
                    sciName
                )
            }
        }
    }

    private fun navigateToTrimScreen() {
        // The fragment manager is read before dismiss(), because the getter throws once this
        // fragment is no longer attached.
        val fragmentManager = parentFragmentManager
        dismiss()
        AudioTrimBottomSheet.newInstance()
            .show(fragmentManager, "AudioTrimBottomSheet")
    }

    private fun navigateToReview() {
        val fragmentManager = parentFragmentManager
        dismiss()
        AudioReviewBottomSheet.newInstance()
            .show(fragmentManager, "AudioReviewBottomSheet")
    }

    /**
     * Reopens review for the same entry when an id was given, otherwise opens review without one.
     */
    private fun navigateBackToReview() {
        val fragmentManager = parentFragmentManager
        dismiss()
        if (entryId != 0L) {
            AudioReviewBottomSheet.newInstance(entryId)
                .show(fragmentManager, "AudioReviewBottomSheet")
        } else {
            AudioReviewBottomSheet.newInstance()
                .show(fragmentManager, "AudioReviewBottomSheet")
        }
    }

    private fun isFromReview(): Boolean {
        // A missing argument bundle or key defaults to true (import sequence). Only an explicit
        // false, as set by newInstanceForEntry, counts as coming from review.
        return arguments?.getBoolean(ARG_IS_IMPORT_SEQUENCE, true) == false
    }
}
