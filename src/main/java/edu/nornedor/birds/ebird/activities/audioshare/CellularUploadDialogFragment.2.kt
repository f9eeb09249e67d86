package edu.nornedor.birds.ebird.activities.audioshare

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
import edu.nornedor.birds.ebird.ui.theme.EBirdTheme

/**
 * Content of the dialog that warns about uploading audio over a cellular connection.
 */
@Composable
private fun CellularUploadDialogContent(
    sizeFormatted: String,
    onUpload: () -> Unit,
    onTryLater: () -> Unit,
) {
    // The outer box keeps a side margin on narrow screens and centres the width-capped surface on
    // wide ones.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = EBirdTheme.spacing.spaceMd16),
        contentAlignment = Alignment.Center,
    ) {
        // widthIn(max) must come before fillMaxWidth. In this order the surface fills the width
        // only up to the cap, and reversing them would make the cap have no effect.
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
                // The extra horizontal padding indents the title and message beyond the buttons,
                // so the buttons span the full inner width of the dialog.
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
                    // sizeFormatted is passed as a format argument, so the message string resource
                    // needs a matching placeholder.
                    Text(
                        text = stringResource(R.string.audio_cellular_upload_message, sizeFormatted),
                        color = EBirdTheme.baseColors.baseColorTextDefault,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Spacer(modifier = Modifier.height(EBirdTheme.spacing.spaceLg32))
                }

                // Neither button dismisses anything on its own. Each one only invokes its
                // callback, so the caller must close the dialog.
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

                // This uses the same height and shape as the upload button. Only the surface
                // colors mark it as the secondary choice.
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
