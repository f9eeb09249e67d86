/*
 * Shows a non-dismissable bottom sheet for a shared audio file and ends it in one of two ways: the
 * import is discarded, or it is handed to species selection. The file details stored in
 * preferences are loaded into the view model once, and content is drawn only while the state is
 * Ready. A Dismissed state discards the import and closes the sheet. A ShowSpeciesSelection effect
 * sets isContinuingImport before dismissing and then opens the species sheet. onDismiss runs after
 * every close, and the flag decides which cleanup it calls, so the flag must be set before
 * dismiss().
 */
package edu.nornedor.birds.ebird.activities.audioshare

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import dagger.hilt.android.AndroidEntryPoint
import edu.nornedor.birds.android.commons.util.Utilities
import edu.nornedor.birds.ebird.R
import edu.nornedor.birds.ebird.activities.audioshare.helpers.AudioShareCleanupManager
import edu.nornedor.birds.ebird.activities.audioshare.speciesselection.SpeciesSelectionBottomSheet
import edu.nornedor.birds.ebird.ui.theme.EBirdTheme
import javax.inject.Inject

/**
 * Bottom sheet that shows a shared audio file and hands it off to species selection.
 */
@AndroidEntryPoint(BottomSheetDialogFragment::class)
class AudioShareBottomSheet : Hilt_AudioShareBottomSheet() {

    @Inject
    lateinit var cleanupManager: AudioShareCleanupManager

    // True once the import moves on to species selection, so dismissing keeps the import.
    private var isContinuingImport = false

    override fun onCreateDialog(savedInstanceState: Bundle?): BottomSheetDialog =
        (super.onCreateDialog(savedInstanceState) as BottomSheetDialog).apply {
            // Together with the non-hideable behavior below, this means the sheet can only close
            // through the view model's flows.
            setCanceledOnTouchOutside(false)
            setOnShowListener {
                // Set in the show listener, so it applies once the dialog's sheet is shown and
                // dragging cannot hide it.
                behavior.isHideable = false
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = ComposeView(requireContext()).apply {
        // Ties disposal of the composition to the fragment's view lifecycle rather than to window
        // detachment.
        setViewCompositionStrategy(
            ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
        )
        setContent {
            EBirdTheme {
                val viewModel: AudioShareBottomSheetViewModel = viewModel()
                val uiState by viewModel.uiState.collectAsStateWithLifecycle()
                LaunchedEffect(Unit) {
                    // Keyed on Unit, so this runs once per composition. A missing name falls back
                    // to the string resource, and missing size, duration or date values are read
                    // as 0L.
                    val prefs = Utilities.getPrefs(requireContext())
                    viewModel.loadAudioInfo(
                        fileName = prefs.getString(
                            "edu.nornedor.birds.ebird.shared_audio_file_name",
                            null
                        ) ?: getString(R.string.audio_file_fallback),
                        fileSize = prefs.getLong(
                            "edu.nornedor.birds.ebird.shared_audio_file_size",
                            0L
                        ),
                        durationMs = prefs.getLong(
                            "edu.nornedor.birds.ebird.shared_audio_duration_ms",
                            0L
                        ),
                        dateMs = prefs.getLong(
                            "edu.nornedor.birds.ebird.shared_audio_date",
                            0L
                        )
                    )
                }
                // Re-runs on every uiState change. Only Dismissed triggers cleanup and closing.
                LaunchedEffect(uiState) {
                    when (uiState) {
                        is AudioShareBottomSheetViewModel.UiState.Dismissed -> {
                            cleanupManager.discardCurrentImport()
                            dismiss()
                        }
                        else -> Unit
                    }
                }
                LaunchedEffect(Unit) {
                    viewModel.effects.collect { effect ->
                        when (effect) {
                            AudioShareBottomSheetViewModel.UiEffect.ShowSpeciesSelection -> {
                                // If the state is not Ready here, readyState is null, and the
                                // species sheet gets the fallback name and empty metadata.
                                val readyState = viewModel.uiState.value as? AudioShareBottomSheetViewModel.UiState.Ready
                                val audioFileInfo = readyState?.audioFileInfo
                                // Captured before dismiss(), so the show call below still has a
                                // manager to use after this sheet starts closing.
                                val fragmentManager = parentFragmentManager
                                // Must precede dismiss(), so that onDismiss takes the
                                // clearShareTrigger branch instead of discarding the import.
                                isContinuingImport = true
                                cleanupManager.clearShareTrigger()
                                dismiss()
                                SpeciesSelectionBottomSheet.newInstance(
                                    fileName = audioFileInfo?.fileName
                                        ?: getString(R.string.audio_file_fallback),
                                    metadata = audioFileInfo?.metadata.orEmpty()
                                ).show(fragmentManager, "SpeciesSelectionBottomSheet")
                            }
                        }
                    }
                }
                // Loading and Dismissed states draw nothing, so the sheet is blank until the audio
                // info is Ready.
                when (val state = uiState) {
                    is AudioShareBottomSheetViewModel.UiState.Ready -> {
                        AudioShareBottomSheetContent(
                            audioInfo = state.audioFileInfo,
                            onEvent = viewModel::onEvent
                        )
                    }
                    else -> Unit
                }
            }
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Cleanup is skipped when the fragment no longer has a context.
        if (context != null) {
            if (isContinuingImport) {
                cleanupManager.clearShareTrigger()
            } else {
                cleanupManager.discardCurrentImport()
            }
        }
    }

    companion object {
        const val TAG = "AudioShareBottomSheet"

        /**
         * Takes no arguments, because the sheet reads its data from preferences rather than from a
         * fragment Bundle.
         */
        @JvmStatic
        fun newInstance(): AudioShareBottomSheet = AudioShareBottomSheet()
    }
}
