/*
 * Shows the list of failed media uploads in a Material bottom sheet whose content is drawn with
 * Compose and driven by FailedMediaUploadViewModel. The dialog is forced to open fully expanded.
 * On first composition the view model is initialized. Its effects stream can close the sheet or
 * post an empty fragment result under RESULT_KEY_UPLOAD_STATUS_CHANGED for the host to react to.
 * User actions in the content go back through viewModel::onEvent, and nothing is drawn while
 * uiState reports loading.
 */
package edu.nornedor.birds.ebird.activities.audioshare.failedupload

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import dagger.hilt.android.AndroidEntryPoint
import edu.nornedor.birds.ebird.R
import edu.nornedor.birds.ebird.ui.theme.EBirdTheme

@AndroidEntryPoint(BottomSheetDialogFragment::class)
class FailedMediaUploadBottomSheet : Hilt_FailedMediaUploadBottomSheet() {
    override fun getTheme(): Int = R.style.BottomSheetDialog

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The cast holds because BottomSheetDialogFragment builds a BottomSheetDialog.
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        dialog.setOnShowListener {
            // The sheet container is looked up only once the dialog is shown; if it is not found,
            // the default behavior stays.
            val bottomSheet = dialog.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)
            bottomSheet?.let {
                BottomSheetBehavior.from(it).apply {
                    state = BottomSheetBehavior.STATE_EXPANDED
                    // With skipCollapsed, dragging down from expanded hides the sheet instead of
                    // stopping at the collapsed peek height.
                    skipCollapsed = true
                }
            }
        }
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = ComposeView(requireContext()).apply {
        // Ties disposal to the fragment's view lifecycle, so the composition is released when the
        // view is destroyed.
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        setContent {
            EBirdTheme {
                val viewModel: FailedMediaUploadViewModel = viewModel()
                val uiState by viewModel.uiState.collectAsStateWithLifecycle()
                // A Unit key runs this once per entry into composition, not on every
                // recomposition.
                LaunchedEffect(Unit) {
                    viewModel.init()
                }
                LaunchedEffect(Unit) {
                    viewModel.effects.collect { effect ->
                        when (effect) {
                            // Allowing state loss lets the dismiss go through even if the
                            // fragment's state was already saved.
                            FailedMediaUploadViewModel.UiEffect.Dismiss -> dismissAllowingStateLoss()
                            FailedMediaUploadViewModel.UiEffect.StatusChanged -> {
                                // The bundle is empty; the key alone tells the listener that an
                                // upload's status changed.
                                setFragmentResult(RESULT_KEY_UPLOAD_STATUS_CHANGED, Bundle())
                            }
                        }
                    }
                }
                if (!uiState.isLoading) {
                    FailedMediaUploadContent(uiState, viewModel::onEvent)
                }
            }
        }
    }

    companion object {
        const val TAG = "FailedMediaUploadBottomSheet"
        /**
         * Prefixed with the class name so it does not clash with other fragment result keys.
         */
        const val RESULT_KEY_UPLOAD_STATUS_CHANGED = "FailedMediaUploadBottomSheet.RESULT_KEY_UPLOAD_STATUS_CHANGED"

        @JvmStatic
        fun newInstance(): FailedMediaUploadBottomSheet = FailedMediaUploadBottomSheet()
    }
}
