/*
 * Shows a modal warning before audio is uploaded over cellular data, with the upload size passed
 * in already formatted. onCreateDialog builds a title-less Dialog whose only content is a
 * ComposeView. That view is given two callbacks: one posts a fragment result and dismisses, the
 * other only dismisses. onStart then stretches the window to full width and centres it, so the
 * composable's own padding and maximum width decide the card's size. Callers create the dialog
 * through newInstance, because the content reads the size with requireArguments and would throw
 * without them.
 */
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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import edu.nornedor.birds.ebird.R
import edu.nornedor.birds.ebird.activities.audioshare.helpers.AudioShareDimensions
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.text.font.FontWeight

/**
 * Dialog fragment asking for confirmation before uploading over cellular data.
 *
 * Choosing to upload sets a fragment result under RESULT_KEY with ACTION_UPLOAD;
 * cancelling just dismisses the dialog.
 */
class CellularUploadDialogFragment : DialogFragment() {

    /**
     * A listener uses RESULT_KEY as the request key and RESULT_ACTION as the bundle key.
     * ACTION_UPLOAD is the only value this class ever sends.
     */
    companion object {
        const val TAG = "CellularUploadDialogFragment"
        const val RESULT_KEY = "cellular_upload_dialog_result"
        const val RESULT_ACTION = "cellular_upload_dialog_action"
        const val ACTION_UPLOAD = "upload"
        private const val ARG_SIZE = "size"

        @JvmStatic
        fun newInstance(sizeFormatted: String): CellularUploadDialogFragment {
            return CellularUploadDialogFragment().apply {
                arguments = bundleOf(ARG_SIZE to sizeFormatted)
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireContext())
        // With no title and no built-in buttons, the window shows nothing but the ComposeView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // A tap outside cancels the dialog without a fragment result. To a listener, that looks
        // the same as pressing the try-later button.
        dialog.setCanceledOnTouchOutside(true)

        val composeView = ComposeView(requireContext()).apply {
            // The composition is disposed when the view detaches from the dialog's window, which
            // happens when the dialog is dismissed.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindow)
            setContent {
                EBirdTheme {
                    // A missing size entry becomes an empty string, which is then inserted into
                    // the message unchanged.
                    val size = requireArguments().getString(ARG_SIZE) ?: ""
                    CellularUploadDialogContent(
                        sizeFormatted = size,
                        onUpload = {
                            sendUploadResult()
                        },
                        onTryLater = {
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
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setGravity(Gravity.CENTER)
            // The MATCH_PARENT width lets the outer Box's horizontal padding set the side margins.
            // The WRAP_CONTENT height makes the window only as tall as the card.
            setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
    }

    private fun sendUploadResult() {
        // The result goes to the parent fragment manager under RESULT_KEY. The dialog then closes
        // itself, so the upload button both reports and dismisses.
        setFragmentResult(RESULT_KEY, bundleOf(RESULT_ACTION to ACTION_UPLOAD))
        dismiss()
    }
}

/**
 * Content of the dialog that warns about uploading audio over a cellular connection.
 */
@Composable
private fun CellularUploadDialogContent(
    sizeFormatted: String,
    onUpload: () -> Unit,
    onTryLater: () -> Unit,
) {
    // Centres the card in the full-width window and keeps a margin on each side using the theme's
    // spacing token.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = EBirdTheme.spacing.spaceMd16),
        contentAlignment = Alignment.Center,
    ) {
        // Fills the padded Box up to dialogMaxWidth, beyond which the card stops growing. The
        // rounded corners are visible only because onStart cleared the window background.
        Surface(
            modifier = Modifier
                .widthIn(max = AudioShareDimensions.dialogMaxWidth)
                .fillMaxWidth(),
            shape = RoundedCornerShape(EBirdTheme.spacing.spaceLg32),
            color = EBirdTheme.baseColors.baseColorSurfaceDefault,
        ) {
            Column(
                modifier = Modifier.padding(
                    start = EBirdTheme.spacing.spaceMd16,
                    top = EBirdTheme.spacing.spaceLg24,
                    end = EBirdTheme.spacing.spaceMd16,
                    bottom = EBirdTheme.spacing.spaceMd16,
                ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The extra horizontal padding here applies to the title and message only, so the
                // buttons below span wider than the text block.
                Column(
                    modifier = Modifier
                        .padding(horizontal = EBirdTheme.spacing.spaceSm8),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = stringResource(R.string.audio_cellular_upload_title),
                        color = EBirdTheme.baseColors.baseColorTextDefault,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    Spacer(modifier = Modifier.height(EBirdTheme.spacing.spaceLg24))
                    // The size string is the format argument of the message resource. For example,
                    // passing "24 MB" inserts that text exactly as given.
                    Text(
                        text = stringResource(R.string.audio_cellular_upload_message, sizeFormatted),
                        color = EBirdTheme.baseColors.baseColorTextDefault,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Spacer(modifier = Modifier.height(EBirdTheme.spacing.spaceLg32))
                }

                // This primary-coloured button runs onUpload, which posts the upload result and
                // dismisses.
                Button(
                    onClick = onUpload,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(AudioShareDimensions.actionButtonHeight),
                    shape = AudioShareDimensions.pillShape,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = EBirdTheme.baseColors.baseColorPrimaryDefault,
                        contentColor = EBirdTheme.baseColors.baseColorOnPrimaryDefault,
                    ),
                ) {
                    Text(text = stringResource(R.string.audio_cellular_upload_positive))
                }

                Spacer(modifier = Modifier.height(EBirdTheme.spacing.spaceMd12))

                // This surface-container button runs onTryLater, which only dismisses the dialog
                // and sends no result.
                Button(
                    onClick = onTryLater,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(AudioShareDimensions.actionButtonHeight),
                    shape = AudioShareDimensions.pillShape,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = EBirdTheme.baseColors.baseColorSurfaceContainerDefault,
                        contentColor = EBirdTheme.baseColors.baseColorTextDefault,
                    ),
                ) {
                    Text(text = stringResource(R.string.audio_cellular_upload_negative))
                }
            }
        }
    }

}

/**
 * The RowScope receiver lets this lambda serve as a Button's content. It shows the confirm label
 * at normal weight in the labelLarge style.
 */
private val confirmButtonContent:@Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.audio_cellular_upload_confirm),
        fontWeight = FontWeight.Normal,
        style = MaterialTheme.typography.labelLarge
    )
}

/**
 * Built the same way as the confirm content, but it shows the cancel label at medium weight.
 */
private val cancelButtonContent:@Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.audio_cellular_upload_cancel),
        fontWeight = FontWeight.Medium,
        style = MaterialTheme.typography.labelLarge
    )
}
