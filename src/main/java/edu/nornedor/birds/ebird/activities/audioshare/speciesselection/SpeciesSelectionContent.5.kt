package edu.nornedor.birds.ebird.activities.audioshare.speciesselection

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import edu.nornedor.birds.ebird.R
import edu.nornedor.birds.ebird.activities.audioshare.helpers.AudioShareDimensions
import edu.nornedor.birds.ebird.ui.theme.EBirdTheme

@Composable
private fun SpeciesToolbar(
    fileName: String,
    metadata: String,
    onClose: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(modifier = Modifier.height(EBirdTheme.spacing.space_xs_4))
        // A Box rather than a Row lets the close button and the title overlap, so the title
        // centers on the whole width, not on the space left beside the button.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = EBirdTheme.spacing.space_md_12, vertical = 0.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Left: X close button
            IconButton(
                onClick = onClose,
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .clip(RoundedCornerShape(50))
                    .size(AudioShareDimensions.iconButtonTouchTarget)
            ) {
                Icon(
                    imageVector = Icons.Filled.Close,
                    contentDescription = stringResource(R.string.close),
                )
            }

            // Center: filename + species info
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(horizontal = AudioShareDimensions.iconButtonTouchTarget, vertical = 0.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The column is inset by one touch-target width on both sides, so the centered
                // text never runs under the close button yet stays centered on the full toolbar
                // width. A long file name is cut to one line with an ellipsis.
                Text(
                    text = fileName,
                    style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold),
                    color = EBirdTheme.baseColors.baseColorTextDefault,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // With empty metadata the second line is left out entirely, so no blank row
                // appears under the file name.
                if (metadata.isNotEmpty()) {
                    // Only one line is shown, and with no overflow set, longer text is clipped
                    // without an ellipsis.
                    Text(
                        text = metadata,
                        style = MaterialTheme.typography.bodySmall,
                        color = EBirdTheme.baseColors.baseColorTextWeak,
                        maxLines = 1,
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(EBirdTheme.spacing.space_sm_8))
    }
}

@Composable
private fun AudioPlayerPlaceholder() {
    // The placeholder takes the spectrogram's height.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(AudioShareDimensions.spectrogramHeight)
            .background(EBirdTheme.baseColors.baseColorSurfaceContainerHint),
        contentAlignment = Alignment.Center
    ) {
        // The icon is decorative, so screen readers skip it. Alpha 0.4 dims it.
        Icon(
            painter = painterResource(id = R.drawable.ic_volume_up),
            contentDescription = null,
            modifier = Modifier.size(EBirdTheme.spacing.space_xl_64),
            tint = EBirdTheme.baseColors.baseColorIconDefault.copy(alpha = 0.4f)
        )
    }
}
