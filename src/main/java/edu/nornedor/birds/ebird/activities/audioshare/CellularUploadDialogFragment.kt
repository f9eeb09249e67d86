package edu.nornedor.birds.ebird.activities.audioshare

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResult
import edu.nornedor.birds.ebird.ui.theme.EBirdTheme

/**
 * Dialog fragment asking for confirmation before uploading over cellular data.
 *
 * Choosing to upload sets a fragment result under RESULT_KEY with ACTION_UPLOAD;
 * cancelling just dismisses the dialog.
 */
class CellularUploadDialogFragment : DialogFragment() {

    companion object {
        const val TAG = "CellularUploadDialogFragment"
        const val RESULT_KEY = "cellular_upload_dialog_result"
        const val RESULT_ACTION = "cellular_upload_dialog_action"
        const val ACTION_UPLOAD = "upload"
        private const val ARG_SIZE = "size"

        @JvmStatic
        fun newInstance(sizeFormatted: String): CellularUploadDialogFragment {
            return CellularUploadDialogFragment().apply {
                // The size text travels in arguments so it survives the fragment being recreated.
                arguments = bundleOf(ARG_SIZE to sizeFormatted)
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireContext())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Touching outside dismisses without a result, the same outcome as cancelling.
        dialog.setCanceledOnTouchOutside(true)

        val composeView = ComposeView(requireContext()).apply {
            // Disposing on detach releases the composition when the dialog window goes away.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindow)
            setContent {
                EBirdTheme {
                    // A missing size argument shows as empty text rather than failing.
                    val size = requireArguments().getString(ARG_SIZE) ?: ""
                    CellularUploadDialogContent(
                        sizeFormatted = size,
                        onUploadAnyway = {
                            sendUploadResult()
                        },
                        onCancel = {
                            dialog.dismiss()
                        }
                    )
                }
            }
        }
        dialog.setContentView(composeView)

        return dialog
    }

    override fun onStart() {
        super.onStart()
        // Make the dialog window transparent so the Compose content shows through
        dialog?.window?.apply {
            // The default dialog background would otherwise frame the Compose content.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setGravity(Gravity.CENTER)
            // Full width, height wrapping content; this is set in onStart because the window is
            // only ready once the dialog is shown.
            setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
    }

    private fun sendUploadResult() {
        // The result is set before dismissing so the listener receives it; cancelling sets no
        // result, so listeners must treat its absence as no upload.
        setFragmentResult(RESULT_KEY, bundleOf(RESULT_ACTION to ACTION_UPLOAD))
        dismiss()
    }
}
