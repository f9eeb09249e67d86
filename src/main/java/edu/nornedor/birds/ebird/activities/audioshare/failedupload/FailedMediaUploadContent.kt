/*
 * Draws a bottom sheet that lists failed audio uploads from a view model's UiState and reports
 * user actions back through one onEvent callback. FailedMediaUploadContent stacks a drag handle, a
 * header with a close button, a message, a scrolling list of rows and a clear button. Each row
 * comes from FailedMediaUploadRow, which uses EllipsisText for its single-line fields. Data flows
 * one way: the code only reads uiState.rows and never changes it, and taps only emit UiEvent.Close
 * or UiEvent.Clear, so the caller must supply a new UiState for any change to show.
 */
package edu.nornedor.birds.ebird.activities.audioshare.failedupload

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import edu.nornedor.birds.ebird.R
import edu.nornedor.birds.ebird.activities.audioshare.helpers.AudioShareDimensions
import edu.nornedor.birds.ebird.ui.theme.EBirdTheme

@Composable
fun FailedMediaUploadContent(
    uiState: FailedMediaUploadViewModel.UiState,
    onEvent: (FailedMediaUploadViewModel.UiEvent) -> Unit,
) {
    val configuration = LocalConfiguration.current
    // Caps the sheet at 92% of the screen height in dp. For example, an 800dp-tall screen gives a
    // maximum of 736dp, and the sheet shrinks below that when its content is shorter.
    val maxSheetHeight = (configuration.screenHeightDp * 0.92f).dp

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = maxSheetHeight),
        shape = RoundedCornerShape(
            topStart = EBirdTheme.spacing.space_lg_24,
            topEnd = EBirdTheme.spacing.space_lg_24,
        ),
        color = EBirdTheme.baseColors.baseColorSurfaceDefault,
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            SheetHandle()
            // The close button does no work here; it only forwards UiEvent.Close, and whatever
            // handles onEvent decides what closing means.
            SheetHeader(onClose = { onEvent(FailedMediaUploadViewModel.UiEvent.Close) })
            Text(
                text = stringResource(R.string.audio_upload_failed_bottom_sheet_message),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = EBirdTheme.spacing.space_lg_24,
                        end = EBirdTheme.spacing.space_lg_24,
                        top = EBirdTheme.spacing.space_md_16,
                    ),
                style = MaterialTheme.typography.bodyMedium,
                color = EBirdTheme.baseColors.baseColorTextDefault,
            )

            // weight(1f, fill = false) makes Column measure the list after the unweighted
            // children, so it gets only the space left under the height cap. Without it, a long
            // list could take the whole sheet and push the clear button out of view. With fill =
            // false, a short list stays at its natural height instead of stretching.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f, fill = false)
                    .padding(top = EBirdTheme.spacing.space_lg_24),
            ) {
                // The divider is drawn under every row except the last. With one row, index 0
                // equals lastIndex 0, so no divider appears. With no rows, nothing is emitted and
                // the list takes no height.
                itemsIndexed(uiState.rows) { index, rowState ->
                    FailedMediaUploadRow(
                        rowState = rowState,
                        showDivider = index != uiState.rows.lastIndex,
                    )
                }
            }

            // The button sits after the weighted list, so it stays pinned at the bottom of the
            // sheet. It only emits UiEvent.Clear; the rows disappear only when a new UiState
            // arrives.
            ClearButton(onClear = { onEvent(FailedMediaUploadViewModel.UiEvent.Clear) })
        }
    }
}

@Composable
private fun SheetHandle() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = EBirdTheme.spacing.space_sm_8),
        contentAlignment = Alignment.Center,
    ) {
        // The inner bar is the visible handle: its width comes from AudioShareDimensions and its
        // height from the space_xs_4 token, and it is centred by the outer full-width Box.
        Box(
            modifier = Modifier
                .width(AudioShareDimensions.failedUploadSheetHandleWidth)
                .height(EBirdTheme.spacing.space_xs_4)
                .background(
                    EBirdTheme.baseColors.baseColorOutlineWeak,
                    RoundedCornerShape(EBirdTheme.spacing.space_xxs_2),
                ),
        )
    }
}

@Composable
private fun SheetHeader(onClose: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                horizontal = EBirdTheme.spacing.space_lg_24,
                vertical = EBirdTheme.spacing.space_sm_8,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // The button and the title share one Box: the button is pinned to the start while the
        // title fills the full width with centred text. This centres the title on the whole sheet
        // rather than on the space beside the button. The title is drawn after the button, so it
        // sits above it in the Box.
        IconButton(
            onClick = onClose,
            modifier = Modifier
                .align(Alignment.CenterStart)
                .size(AudioShareDimensions.failedUploadIconSize)
                .background(
                    color = EBirdTheme.baseColors.baseColorSurfaceContainerWeak,
                    shape = CircleShape,
                ),
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_dismiss),
                contentDescription = null,
                modifier = Modifier.size(EBirdTheme.spacing.space_md_16),
            )
        }
        Text(
            text = stringResource(R.string.audio_upload_failed_bottom_sheet_title),
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth(),
            style = MaterialTheme.typography.headlineSmall.copy(
                fontWeight = FontWeight.SemiBold,
            ),
            color = EBirdTheme.baseColors.baseColorTextDefault,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun ClearButton(onClear: () -> Unit) {
    // Content padding is zeroed, so the button's height comes from the vertical padding on its
    // Text instead of the button's default padding.
    OutlinedButton(
        onClick = onClear,
        modifier = Modifier
            .fillMaxWidth()
            .padding(EBirdTheme.spacing.space_md_16),
        shape = CircleShape,
        contentPadding = PaddingValues(0.dp),
    ) {
        // Setting lineHeight equal to fontSize makes the line box exactly one font size tall, so
        // the button height works out to fontSize plus twice space_md_16.
        Text(
            text = stringResource(R.string.audio_upload_failed_bottom_sheet_clear_button),
            style = MaterialTheme.typography.labelLarge.copy(
                fontSize = MaterialTheme.typography.labelLarge.fontSize,
                lineHeight = MaterialTheme.typography.labelLarge.fontSize,
            ),
            modifier = Modifier.padding(vertical = EBirdTheme.spacing.space_md_16),
            color = EBirdTheme.baseColors.baseColorTextDefault,
        )
    }
}

/**
 * Lays out one failed upload: a sound icon on the left; beside it the species name, file name,
 * optional metadata and a warning icon; then a warning box holding the error message. An optional
 * divider follows underneath.
 */
@Composable
private fun FailedMediaUploadRow(
    rowState: FailedMediaUploadRowState,
    showDivider: Boolean,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = EBirdTheme.spacing.space_lg_24,
                    end = EBirdTheme.spacing.space_lg_24,
                    bottom = EBirdTheme.spacing.space_md_16,
                ),
            verticalAlignment = Alignment.Top,
        ) {
            // Modifier order matters here: size sets the outer square, background fills that
            // square, and the padding applied afterwards insets the drawn icon. The result is a
            // smaller glyph on a tinted rounded tile.
            Icon(
                painter = painterResource(R.drawable.ic_sound),
                contentDescription = null,
                modifier = Modifier
                    .size(AudioShareDimensions.failedUploadIconSize)
                    .background(
                        color = EBirdTheme.baseColors.baseColorSurfaceContainerHint,
                        shape = RoundedCornerShape(EBirdTheme.spacing.space_sm_8),
                    )
                    .padding(EBirdTheme.spacing.space_sm_8),
                tint = EBirdTheme.baseColors.baseColorIconDefault,
            )
            // weight(1f) gives the text column all the width left after the icon, so long text is
            // cut short rather than pushing the row wider.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = EBirdTheme.spacing.space_md_16),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Weighting the text column lets the warning icon keep its fixed size at the
                    // end; the text lines shrink and ellipsize instead.
                    Column(modifier = Modifier.weight(1f)) {
                        EllipsisText(
                            text = rowState.speciesName,
                            style = MaterialTheme.typography.bodyLarge.copy(
                                fontWeight = FontWeight.SemiBold,
                            ),
                            color = EBirdTheme.baseColors.baseColorTextDefault,
                        )
                        EllipsisText(
                            text = rowState.fileName,
                            style = MaterialTheme.typography.bodySmall,
                            color = EBirdTheme.baseColors.baseColorTextWeak,
                        )
                        // An empty metadata string skips the line entirely, so the row gets
                        // shorter instead of showing a blank padded line.
                        if (rowState.metadata.isNotEmpty()) {
                            EllipsisText(
                                text = rowState.metadata,
                                style = MaterialTheme.typography.bodySmall,
                                color = EBirdTheme.baseColors.baseColorTextWeak,
                            )
                        }
                    }
                    Icon(
                        painter = painterResource(R.drawable.ic_warning),
                        contentDescription = null,
                        modifier = Modifier
                            .padding(start = EBirdTheme.spacing.space_md_16)
                            .size(EBirdTheme.spacing.space_lg_32),
                        tint = EBirdTheme.baseColors.baseColorIconWarning,
                    )
                }

                // The padding before background is the gap above the warning box, and the padding
                // after it is the space inside the box. Swapping the two would change which area
                // gets the warning colour. The message is limited to three lines and ellipsized
                // past that.
                Text(
                    text = rowState.errorMessage,
                    modifier = Modifier
                        .padding(top = EBirdTheme.spacing.space_sm_8)
                        .fillMaxWidth()
                        .background(
                            color = EBirdTheme.baseColors.baseColorSurfaceContainerWarning,
                            shape = RoundedCornerShape(EBirdTheme.spacing.space_md_16),
                        )
                        .padding(
                            horizontal = EBirdTheme.spacing.space_lg_24,
                            vertical = EBirdTheme.spacing.space_sm_8,
                        ),
                    color = EBirdTheme.baseColors.baseColorTextWarning,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        // The divider starts at failedUploadDividerInset rather than at the edge. Its bottom
        // padding adds space before the next row, which has no top padding of its own.
        if (showDivider) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = AudioShareDimensions.failedUploadDividerInset,
                        end = EBirdTheme.spacing.space_md_16,
                        bottom = EBirdTheme.spacing.space_md_16,
                    )
                    .height(AudioShareDimensions.dividerHeight)
                    .background(EBirdTheme.baseColors.baseColorOutlineHint),
            )
        }
    }
}

/**
 * Shows text on one line and ends it with an ellipsis when it is too long. The space_xxs_2 padding
 * on every side adds a little spacing between the stacked lines.
 */
@Composable
private fun EllipsisText(text: String, style: TextStyle, color: Color) {
    Text(
        text = text,
        modifier = Modifier.padding(EBirdTheme.spacing.space_xxs_2),
        style = style,
        color = color,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
