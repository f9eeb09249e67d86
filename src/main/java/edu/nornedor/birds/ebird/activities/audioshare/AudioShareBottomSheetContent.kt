/*
 * Draws the body of a bottom sheet that offers to add a shared audio file to a checklist. It shows
 * a title, a row with the file's name and optional metadata, and two full-width buttons. The
 * composable is stateless: it reads only the AudioFileInfo it is given and reports button taps
 * through onEvent as UiEvent.Add or UiEvent.Cancel. The caller decides what those events do, such
 * as closing the sheet. AudioFileRow is the only helper the main layout calls.
 */
package edu.nornedor.birds.ebird.activities.audioshare

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import edu.nornedor.birds.ebird.R
import edu.nornedor.birds.ebird.activities.audioshare.AudioShareBottomSheetViewModel.AudioFileInfo
import edu.nornedor.birds.ebird.activities.audioshare.AudioShareBottomSheetViewModel.UiEvent
import edu.nornedor.birds.ebird.activities.audioshare.helpers.AudioShareDimensions
import edu.nornedor.birds.ebird.ui.theme.EBirdTheme
import androidx.compose.foundation.layout.RowScope

/**
 * Each click sends exactly one event. Nothing here guards against repeated taps, so the receiver
 * of onEvent handles any repeats.
 */
@Composable
fun AudioShareBottomSheetContent(
    audioInfo: AudioFileInfo,
    onEvent: (UiEvent) -> Unit,
) {
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(vertical = EBirdTheme.spacing.space_md_16, horizontal = EBirdTheme.spacing.space_lg_24),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The title's top padding adds to the column's vertical padding, so the title sits 16 + 16
        // = 32 below the sheet's top edge.
        Text(
            text = stringResource(R.string.audio_share_add_to_checklist_title),
            modifier = Modifier.padding(top = EBirdTheme.spacing.space_md_16),
            color = EBirdTheme.baseColors.baseColorTextDefault,
            style = MaterialTheme.typography.titleLarge,
        )

        Spacer(modifier = Modifier.height(EBirdTheme.spacing.space_md_16))

        AudioFileRow(audioInfo)

        Spacer(modifier = Modifier.height(EBirdTheme.spacing.space_lg_24))

        // Both buttons use the same width, height and corner radius, so they line up and match in
        // size. Only their colours and the event they send differ.
        Button(
            onClick = { onEvent(UiEvent.Add) },
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(AudioShareDimensions.actionButtonHeight),
            shape = RoundedCornerShape(EBirdTheme.spacing.space_sm_8),
            colors =
                ButtonDefaults.buttonColors(
                    containerColor = EBirdTheme.baseColors.baseColorPrimaryDefault,
                ),
        ) {
            Text(
                stringResource(R.string.audio_share_add_button),
                color = EBirdTheme.baseColors.baseColorOnPrimaryDefault,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        Spacer(modifier = Modifier.height(EBirdTheme.spacing.space_md_12))

        // The outlined style keeps its default container colour. The label colour is set
        // explicitly so it matches the title text rather than the primary colour.
        OutlinedButton(
            onClick = { onEvent(UiEvent.Cancel) },
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(AudioShareDimensions.actionButtonHeight),
            shape = RoundedCornerShape(EBirdTheme.spacing.space_sm_8),
        ) {
            Text(
                stringResource(R.string.cancel),
                color = EBirdTheme.baseColors.baseColorTextDefault,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * Lays out an icon tile on the left and the file details beside it. Both are centred on the row's
 * vertical axis.
 */
@Composable
private fun AudioFileRow(info: AudioFileInfo) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The order of modifiers matters here. size fixes the tile, background paints the whole
        // tile, and padding then insets only the glyph. The glyph is therefore the touch-target
        // size minus 12 on each side. A null contentDescription makes accessibility services skip
        // the icon, while the file name beside it is still read.
        Icon(
            painter = painterResource(R.drawable.ic_volume_up),
            contentDescription = null,
            modifier =
                Modifier
                    .size(AudioShareDimensions.iconButtonTouchTarget)
                    .background(
                        color = EBirdTheme.baseColors.baseColorSurfaceContainerHint,
                        shape = RoundedCornerShape(EBirdTheme.spacing.space_sm_8),
                    )
                    .padding(all = EBirdTheme.spacing.space_md_12),
            tint = EBirdTheme.baseColors.baseColorIconDefault,
        )

        // weight(1f) gives this column all the width left after the icon. Together with maxLines =
        // 1, a long file name or metadata line is clipped instead of pushing the row wider.
        Column(
            modifier = Modifier.weight(1f).padding(start = EBirdTheme.spacing.space_md_16),
        ) {
            Text(
                text = info.fileName,
                color = EBirdTheme.baseColors.baseColorTextDefault,
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 1,
            )

            // An empty metadata string removes the second line completely. The row then holds only
            // the file name and takes up less height.
            if (info.metadata.isNotEmpty()) {
                Text(
                    text = info.metadata,
                    color = EBirdTheme.baseColors.baseColorTextWeak,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * A button label built for a Button content slot (RowScope). It uses labelLarge, whereas the
 * inline Add label above uses bodyMedium.
 */
private val addButtonContent:@Composable RowScope.()->Unit = {
    Text(
        text = stringResource(R.string.audio_share_add_button),
        style = MaterialTheme.typography.labelLarge,
        color = EBirdTheme.baseColors.baseColorOnPrimaryDefault
    )
}

/**
 * This is the Cancel counterpart to addButtonContent. It uses labelLarge with the default text
 * colour.
 */
private val cancelButtonContent:@Composable RowScope.()->Unit = {
    Text(
        text = stringResource(R.string.cancel),
        style = MaterialTheme.typography.labelLarge,
        color = EBirdTheme.baseColors.baseColorTextDefault
    )
}
