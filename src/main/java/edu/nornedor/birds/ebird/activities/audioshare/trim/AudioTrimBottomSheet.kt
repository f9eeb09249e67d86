/*
 * Runs the audio trimming step as a full-height bottom sheet whose screen is a Compose tree driven
 * by AudioTrimViewModel. On first composition it picks the source audio from a stored list entry
 * when an entry id was passed, or otherwise from shared preferences, and hands it to the view
 * model's init. A second collector turns view-model effects into side work: saving the trim
 * result, swapping to another sheet, or raising the help screen, the discard dialog or a toast.
 * The entry id and the import flag live only in the fragment arguments, so every helper rereads
 * them instead of keeping copies.
 */
package edu.nornedor.birds.ebird.activities.audioshare.trim

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.content.edit
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import dagger.hilt.android.AndroidEntryPoint

import edu.nornedor.birds.android.commons.util.Utilities
import edu.nornedor.birds.ebird.activities.audioshare.DiscardFileDialog
import edu.nornedor.birds.ebird.activities.audioshare.helpers.AudioShareCleanupManager
import edu.nornedor.birds.ebird.activities.audioshare.helpers.SharedAudioListManager
import edu.nornedor.birds.ebird.activities.audioshare.metadata.MetadataBottomSheet
import edu.nornedor.birds.ebird.activities.audioshare.review.AudioReviewBottomSheet
import edu.nornedor.birds.ebird.activities.audioshare.speciesselection.SpeciesSelectionBottomSheet
import edu.nornedor.birds.ebird.ui.theme.EBirdTheme

import java.io.File

import javax.inject.Inject

/**
 * Hub for the Trim Audio flow.
 *
 * Navigation is driven by [AudioTrimViewModel.effects]: after a trim
 * completes, this hub stores the trim path and either continues
 * to [MetadataBottomSheet] (import flow) or back to [AudioReviewBottomSheet]
 * (review-edit flow).
 */
@AndroidEntryPoint(BottomSheetDialogFragment::class)
class AudioTrimBottomSheet : Hilt_AudioTrimBottomSheet() {

    /**
     * Looks up entries by id and persists trim results back onto them, only when an entry id is
     * present.
     */
    @Inject lateinit var audioListManager: SharedAudioListManager
    /**
     * Called only from the discard dialog's discard action, before the sheet closes.
     */
    @Inject lateinit var cleanupManager: AudioShareCleanupManager

    companion object {
        const val TAG = "AudioTrimBottomSheet"
        private const val ARG_IS_IMPORT_SEQUENCE = "arg_is_import_sequence"
        private const val ARG_ENTRY_ID = "arg_entry_id"
        private const val AUDIO_HELP_URL =
            "https://ebird.freshdesk.com/en/support/solutions/articles/48001064341-audio-preparation-and-upload-guidelines"

        /**
         * Sets only the import flag and no entry id, so entryId reads 0 and trim results go to
         * shared preferences; newInstance(false) reaches the review path without an entry.
         */
        @JvmStatic
        fun newInstance(isImportSequence: Boolean = true): AudioTrimBottomSheet =
            AudioTrimBottomSheet().apply {
                arguments = Bundle().apply { putBoolean(ARG_IS_IMPORT_SEQUENCE, isImportSequence) }
            }

        /**
         * Forces the import flag to false, so isFromReview() is true and trim results are written
         * onto the entry with this id.
         */
        @JvmStatic
        fun newInstanceForEntry(entryId: Long): AudioTrimBottomSheet =
            AudioTrimBottomSheet().apply {
                arguments = Bundle().apply {
                    putBoolean(ARG_IS_IMPORT_SEQUENCE, false)
                    putLong(ARG_ENTRY_ID, entryId)
                }
            }
    }

    /**
     * 0 means no entry; missing arguments and a missing key both yield 0, which is why every
     * helper branches on entryId != 0L.
     */
    internal val entryId: Long get() = arguments?.getLong(ARG_ENTRY_ID, 0L) ?: 0L

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // Force the bottom sheet to fullscreen on open.
        dialog.setOnShowListener {
            // If the container view is not found, the listener returns early and the sheet keeps
            // its default behavior.
            val sheet = dialog.findViewById<FrameLayout>(
                com.google.android.material.R.id.design_bottom_sheet
            ) ?: return@setOnShowListener
            val behavior = BottomSheetBehavior.from(sheet)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            // With collapsing skipped, dragging the sheet down hides it instead of stopping at a
            // half-height state.
            behavior.skipCollapsed = true
            // The expanded state alone would only wrap the content, so the height is stretched to
            // the full parent.
            sheet.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        }
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = ComposeView(requireContext()).apply {
        // Ties the composition's lifetime to the fragment's view lifecycle instead of the window
        // attachment.
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        setContent {
            EBirdTheme {
                val viewModel: AudioTrimViewModel = viewModel()
                val uiState by viewModel.uiState.collectAsStateWithLifecycle()

                // Both flags use plain remember, so they are not restored after the composition is
                // recreated.
                var showHelpScreen by remember { mutableStateOf(false) }
                var showDiscardDialog by remember { mutableStateOf(false) }

                // Keyed on Unit, so it runs once each time this composition starts, calling init
                // again if the view is rebuilt.
                LaunchedEffect(Unit) {
                    val isImportSequence = arguments?.getBoolean(ARG_IS_IMPORT_SEQUENCE, true) ?: true
                    // A review launch without an entry id falls through to the preference branch
                    // below.
                    if (!isImportSequence && entryId != 0L) {
                        val entry = audioListManager.getById(entryId)
                        // The trimmed file is reused only if its path is non-empty and the file
                        // still exists; for example, a deleted trimmed file falls back to
                        // localPath, and if both are empty audioPath is null. basePath always
                        // receives the untrimmed local path.
                        viewModel.init(
                            audioPath        = entry?.trimmedPath?.takeIf { it.isNotEmpty() && File(it).exists() }
                                ?: entry?.localPath?.takeIf { it.isNotEmpty() },
                            speciesName      = entry?.speciesName ?: "",
                            isImportSequence = false,
                            basePath         = entry?.localPath?.takeIf { it.isNotEmpty() }
                        )
                    } else {
                        val prefs = Utilities.getPrefs(requireContext())
                        // The Elvis fallback binds only to the else branch: an import reads only
                        // the local path, while a review without an entry prefers the trimmed path
                        // and then the local path.
                        viewModel.init(
                            audioPath        = if (isImportSequence)
                                prefs.getString("edu.nornedor.birds.ebird.shared_audio_local_path", null)
                            else
                                prefs.getString("edu.nornedor.birds.ebird.shared_audio_trimmed_path", null)
                                    ?: prefs.getString("edu.nornedor.birds.ebird.shared_audio_local_path", null),
                            speciesName      = prefs.getString("edu.nornedor.birds.ebird.shared_audio_species_name", "") ?: "",
                            isImportSequence = isImportSequence
                        )
                    }
                }

                // Navigate or show dialogs based on ViewModel effects
                LaunchedEffect(Unit) {
                    // Collection lasts as long as the composition, and effects are handled one at
                    // a time in emission order.
                    viewModel.effects.collect { effect ->
                        when (effect) {
                            is AudioTrimViewModel.UiEffect.TrimComplete -> {
                                // The result is saved before navigating, because the navigation
                                // helpers dismiss this sheet and open the next one.
                                storeTrimmedPath(effect.trimmedFilePath, effect.trimmedDurationMs)
                                // Review launches return to review both after a completed trim and
                                // on going back; only import launches move forward to metadata.
                                if (isFromReview()) navigateToReview() else navigateToMetadata()
                            }
                            AudioTrimViewModel.UiEffect.GoBack -> {
                                if (isFromReview()) navigateToReview()
                                else navigateBackToSpeciesSelection()
                            }
                            // A dismiss request does not close the sheet; it asks for confirmation
                            // first.
                            AudioTrimViewModel.UiEffect.Dismissed -> showDiscardDialog = true
                            AudioTrimViewModel.UiEffect.ShowInfo  -> showHelpScreen   = true
                            is AudioTrimViewModel.UiEffect.ShowError ->
                                Toast.makeText(requireContext(), effect.message, Toast.LENGTH_LONG).show()
                        }
                    }
                }

                // Every user action goes through the view model's onEvent, and the content itself
                // only renders uiState.
                AudioTrimContent(
                    uiState = uiState,
                    onEvent = viewModel::onEvent
                )

                if (showHelpScreen) {
                    TrimHelpScreen(
                        onDismiss = { showHelpScreen = false },
                        onLearnMore = {
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(AUDIO_HELP_URL)))
                        }
                    )
                }

                if (showDiscardDialog) {
                    // Discard clears the current import and then closes the sheet; continue only
                    // hides the dialog.
                    DiscardFileDialog(
                        onDiscard = {
                            cleanupManager.discardCurrentImport()
                            showDiscardDialog = false
                            dismiss()
                        },
                        onContinue = { showDiscardDialog = false }
                    )
                }
            }
        }
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Post-effect actions (SharedPreferences writes, fragment navigation)
    // ──────────────────────────────────────────────────────────────────────────

    internal fun isFromReview(): Boolean =
        !(arguments?.getBoolean(ARG_IS_IMPORT_SEQUENCE, true) ?: true)

    internal fun storeTrimmedPath(trimmedFilePath: String, trimmedDurationMs: Long) {
        if (entryId != 0L) {
            // If the entry no longer exists, nothing is saved.
            val entry = audioListManager.getById(entryId) ?: return
            entry.trimmedPath   = trimmedFilePath
            entry.durationMs    = trimmedDurationMs
            // length() returns 0 for a missing file, so in that case the previous size is kept.
            entry.fileSize      = File(trimmedFilePath).length().takeIf { it > 0 } ?: entry.fileSize
            entry.save()
        } else {
            val prefs = Utilities.getPrefs(requireContext())
            // The duration stored here is the one navigateBackToSpeciesSelection later reads back.
            prefs.edit {
                putString("edu.nornedor.birds.ebird.shared_audio_trimmed_path", trimmedFilePath)
                putLong("edu.nornedor.birds.ebird.shared_audio_duration_ms", trimmedDurationMs)
            }
        }
    }

    internal fun navigateToMetadata() {
        // The parent manager is captured before dismiss(), so the next sheet is shown through the
        // same manager this one used.
        val fm = parentFragmentManager
        dismiss()
        MetadataBottomSheet.newInstance().show(fm, "MetadataBottomSheet")
    }

    internal fun navigateToReview() {
        val fm = parentFragmentManager
        dismiss()
        // The entry id is passed on only when present, so review reopens the same entry or the
        // preference-based import.
        if (entryId != 0L) AudioReviewBottomSheet.newInstance(entryId).show(fm, "AudioReviewBottomSheet")
        else               AudioReviewBottomSheet.newInstance().show(fm, "AudioReviewBottomSheet")
    }

    internal fun navigateBackToSpeciesSelection() {
        val fm = parentFragmentManager
        dismiss()
        val prefs = Utilities.getPrefs(requireContext())
        // A string resource is used when no file name was stored.
        val displayName = prefs.getString("edu.nornedor.birds.ebird.shared_audio_file_name", null)
            ?: getString(edu.nornedor.birds.ebird.R.string.audio_file_fallback)
        // Missing values default to 0, giving text such as "0:00" for the duration.
        val fileSize = prefs.getLong("edu.nornedor.birds.ebird.shared_audio_file_size", 0L)
        val duration = prefs.getLong("edu.nornedor.birds.ebird.shared_audio_duration_ms", 0L)
        SpeciesSelectionBottomSheet.newInstance(displayName, formatMetadata(duration, fileSize))
            .show(fm, "SpeciesSelectionBottomSheet")
    }

    /**
     * Integer division truncates to whole seconds: 125400 ms becomes 125 s, then "2:05", joined
     * with the size formatted by the platform, such as "2:05 · 1.2 MB".
     */
    private fun formatMetadata(durationMs: Long, fileSizeBytes: Long): String {
        val totalSeconds = durationMs / 1000
        val m = totalSeconds / 60; val s = totalSeconds % 60
        return "%d:%02d".format(m, s) + " · " +
                Formatter.formatFileSize(requireContext(), fileSizeBytes)
    }
}
