/*
 * Draws the audio review screen as a stateless Compose tree. AudioReviewContent reads everything
 * from an AudioReviewUiState and a SpectrogramUiState. The actions wired here go back to the
 * caller as AudioReviewViewModel.UiEvent values through onEvent, except play/pause and seeking,
 * which go straight to the onPlayPause and onSeek callbacks of the spectrogram player. The private
 * composables below build the app bar, species summary, size warning, import bottom bar and
 * removal dialog; those with inputs take plain strings and lambdas rather than the state object.
 * Apart from the scroll position nothing here holds state, so the banner, bottom bar and dialog
 * appear or vanish only when the view model changes the matching flags.
 */
package edu.nornedor.birds.ebird.activities.audioshare.review

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import edu.nornedor.birds.ebird.R
import edu.nornedor.birds.ebird.activities.audioshare.helpers.AudioShareDimensions
import edu.nornedor.birds.ebird.activities.audioshare.speciesselection.SpectrogramPlayer
import edu.nornedor.birds.ebird.activities.audioshare.speciesselection.SpectrogramUiState
import edu.nornedor.birds.ebird.ui.theme.EBirdTheme

/**
 * Stateless review content.
 */
@Composable
fun AudioReviewContent(
    uiState: AudioReviewViewModel.AudioReviewUiState,
    spectrogramState: SpectrogramUiState,
    onEvent: (AudioReviewViewModel.UiEvent) -> Unit,
    onPlayPause: () -> Unit,
    onSeek: (Float) -> Unit,
) {
    // The outer column stacks, from top to bottom, the app bar, the player, the scrollable body
    // and the optional bottom bar, over the surface colour.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(EBirdTheme.baseColors.baseColorSurfaceDefault),
    ) {
        // The close icon is the only exit drawn on every review screen; Back and Done exist only
        // in the import bottom bar further down.
        ReviewAppBar(
            fileName = uiState.fileName,
            subtitle = uiState.dateSubtitle,
            onClose = { onEvent(AudioReviewViewModel.UiEvent.Close) },
        )

        // Playback state and the seek position come from spectrogramState, not uiState, so the
        // player can redraw without this screen's review fields changing.
        SpectrogramPlayer(
            state = spectrogramState,
            onPlayPause = onPlayPause,
            onSeek = onSeek,
        )

        // weight(1f) gives this column only the height left over after the app bar, the player and
        // the bottom bar are measured. That keeps the bottom bar pinned while just the middle
        // section scrolls.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = EBirdTheme.spacing.space_lg_24),
        ) {
            Spacer(modifier = Modifier.height(EBirdTheme.spacing.space_md_16))

            // The pencil in this section sends EditSpecies; the name, scientific name and labels
            // arrive already formatted from the state.
            SpeciesInfoSection(
                speciesName = uiState.speciesName,
                speciesSciName = uiState.speciesSciName,
                durationLabel = uiState.durationLabel,
                fileSizeLabel = uiState.fileSizeLabel,
                onEditSpecies = { onEvent(AudioReviewViewModel.UiEvent.EditSpecies) },
            )

            Spacer(modifier = Modifier.height(EBirdTheme.spacing.space_md_16))

            // The banner and its trailing spacer share one condition, so hiding the banner leaves
            // no empty gap.
            if (uiState.fileSizeExceedsLimit) {
                FileSizeWarningBanner()
                Spacer(modifier = Modifier.height(EBirdTheme.spacing.space_md_16))
            }

            OutlinedButton(
                onClick = { onEvent(AudioReviewViewModel.UiEvent.TrimAudio) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(AudioShareDimensions.actionButtonHeight),
                shape = RoundedCornerShape(AudioShareDimensions.reviewButtonsCornerRadius),
            ) {
                // The description is null because the Text next to it already names the button for
                // accessibility.
                FeatherIcon(
                    glyph = FeatherGlyph.Scissor,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = EBirdTheme.baseColors.baseColorTextDefault,
                )
                Spacer(modifier = Modifier.width(EBirdTheme.spacing.space_xs_4))
                Text(
                    text = stringResource(R.string.audio_review_trim),
                    style = MaterialTheme.typography.labelLarge.copy(
                        fontWeight = FontWeight.Medium,
                    ),
                    color = EBirdTheme.baseColors.baseColorTextDefault,
                )
            }

            Spacer(modifier = Modifier.height(EBirdTheme.spacing.space_md_12))

            OutlinedButton(
                onClick = { onEvent(AudioReviewViewModel.UiEvent.EditMetadata) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(AudioShareDimensions.actionButtonHeight),
                shape = RoundedCornerShape(AudioShareDimensions.reviewButtonsCornerRadius),
            ) {
                // Both labels send the same EditMetadata event. For example, with hasMetadata
                // false the button reads the "add details" string; after metadata is saved and the
                // flag turns true it reads the "edit information" string.
                val label = if (uiState.hasMetadata) {
                    stringResource(R.string.audio_review_edit_information)
                } else {
                    stringResource(R.string.audio_review_add_details)
                }
                Text(
                    text = label,
                    style = MaterialTheme.typography.labelLarge.copy(
                        fontWeight = FontWeight.Medium,
                    ),
                    color = EBirdTheme.baseColors.baseColorTextDefault,
                )
            }

            Spacer(modifier = Modifier.height(EBirdTheme.spacing.space_lg_24))

            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                // This tap only sends RemoveRecording. The confirmation dialog below appears once
                // showRemoveConfirmation becomes true, and only that dialog sends ConfirmRemove.
                TextButton(onClick = { onEvent(AudioReviewViewModel.UiEvent.RemoveRecording) }) {
                    Text(
                        text = stringResource(R.string.audio_review_remove_recording),
                        color = EBirdTheme.baseColors.baseColorCriticalDefault,
                    )
                }
            }
        }

        // The bottom bar and its bottom margin appear only while isImportSequence is true.
        if (uiState.isImportSequence) {
            ReviewBottomBar(
                onBack = { onEvent(AudioReviewViewModel.UiEvent.Back) },
                onDone = { onEvent(AudioReviewViewModel.UiEvent.Done) },
            )
            Spacer(modifier = Modifier.height(EBirdTheme.spacing.space_md_16))
        }

        // AlertDialog opens in its own window, so placing it inside this column does not affect
        // the column's layout.
        if (uiState.showRemoveConfirmation) {
            RemoveRecordingDialog(
                fileName = uiState.fileName,
                onConfirm = { onEvent(AudioReviewViewModel.UiEvent.ConfirmRemove) },
                onDismiss = { onEvent(AudioReviewViewModel.UiEvent.DismissRemoveDialog) },
            )
        }
    }
}

/**
 * Overlays a start-aligned close button and a title block in one fixed-height Box.
 */
@Composable
private fun ReviewAppBar(
    fileName: String,
    subtitle: String,
    onClose: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(AudioShareDimensions.appBarHeight)
            .padding(horizontal = EBirdTheme.spacing.space_xs_4),
    ) {
        IconButton(
            onClick = onClose,
            modifier = Modifier
                .align(Alignment.CenterStart)
                .size(AudioShareDimensions.iconButtonTouchTarget),
        ) {
            FeatherIcon(
                glyph = FeatherGlyph.X,
                contentDescription = stringResource(R.string.common_close),
                modifier = Modifier.size(AudioShareDimensions.iconSize),
                tint = EBirdTheme.baseColors.baseColorTextDefault,
            )
        }

        // The title column is also aligned to CenterStart in the same Box and would overlap the
        // close button. The start padding of actionButtonHeight clears the button, and the
        // matching end padding keeps long names ellipsized away from the right edge.
        Column(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(
                    start = AudioShareDimensions.actionButtonHeight,
                    end = AudioShareDimensions.actionButtonHeight,
                ),
        ) {
            Text(
                text = fileName,
                style = MaterialTheme.typography.titleMedium.copy(
                    fontWeight = FontWeight.SemiBold,
                ),
                color = EBirdTheme.baseColors.baseColorTextDefault,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // With an empty subtitle only the title line is drawn, so the single line sits
            // vertically centred in the bar.
            if (subtitle.isNotEmpty()) {
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = EBirdTheme.baseColors.baseColorTextWeak,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * Shows the species names and recording size beside a round edit button.
 */
@Composable
private fun SpeciesInfoSection(
    speciesName: String,
    speciesSciName: String,
    durationLabel: String,
    fileSizeLabel: String,
    onEditSpecies: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
    ) {
        // weight(1f) lets the text take only the width left after the fixed-size edit button. Long
        // names then wrap, up to two lines, instead of pushing the button off screen.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = speciesName,
                style = MaterialTheme.typography.titleLarge.copy(
                    fontWeight = FontWeight.SemiBold,
                ),
                color = EBirdTheme.baseColors.baseColorTextDefault,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // isNotBlank also hides a scientific name made only of whitespace, not just an empty
            // one.
            if (speciesSciName.isNotBlank()) {
                Text(
                    text = speciesSciName,
                    style = MaterialTheme.typography.bodyMedium.copy(
                        fontStyle = FontStyle.Italic,
                    ),
                    color = EBirdTheme.baseColors.baseColorTextWeak,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = EBirdTheme.spacing.space_xxs_2),
                )
            }
            // The two labels are joined as given, with no check for emptiness. For example, "0:42"
            // and "1.2 MB" give "0:42 • 1.2 MB".
            Text(
                text = "$durationLabel • $fileSizeLabel",
                style = MaterialTheme.typography.bodySmall,
                color = EBirdTheme.baseColors.baseColorTextWeak,
                modifier = Modifier.padding(top = EBirdTheme.spacing.space_xs_4),
            )
        }

        // Zero content padding lets the icon fit inside a circle no larger than the touch target;
        // the default padding would squeeze it.
        OutlinedButton(
            onClick = onEditSpecies,
            modifier = Modifier.size(AudioShareDimensions.iconButtonTouchTarget),
            shape = CircleShape,
            contentPadding = PaddingValues(0.dp),
        ) {
            FeatherIcon(
                glyph = FeatherGlyph.Pencil,
                contentDescription = stringResource(R.string.cd_edit_species),
                modifier = Modifier.size(AudioShareDimensions.iconSize),
                tint = EBirdTheme.baseColors.baseColorTextDefault,
            )
        }
    }
}

/**
 * Takes no parameters; whether it shows is decided by the caller's fileSizeExceedsLimit check.
 */
@Composable
private fun FileSizeWarningBanner() {
    // The background comes before the padding in the modifier chain, so the warning tint and
    // rounded shape cover the padded area too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = EBirdTheme.baseColors.baseColorSurfaceContainerWarning,
                shape = RoundedCornerShape(AudioShareDimensions.textFieldCornerRadius),
            )
            .padding(
                horizontal = EBirdTheme.spacing.space_md_12,
                vertical = EBirdTheme.spacing.space_sm_8,
            ),
        horizontalArrangement = Arrangement.spacedBy(EBirdTheme.spacing.space_sm_8),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative, with a null description; the text next to it carries the
        // message.
        Icon(
            painter = painterResource(R.drawable.ic_warning),
            contentDescription = null,
            tint = EBirdTheme.baseColors.baseColorWarningDefault,
            modifier = Modifier.size(AudioShareDimensions.smallIconSize),
        )
        Text(
            text = stringResource(R.string.audio_review_size_warning),
            style = MaterialTheme.typography.bodySmall,
            color = EBirdTheme.baseColors.baseColorWarningDefault,
        )
    }
}

/**
 * Puts a round back button beside a wide Done button.
 */
@Composable
private fun ReviewBottomBar(
    onBack: () -> Unit,
    onDone: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = EBirdTheme.spacing.space_lg_24),
        horizontalArrangement = Arrangement.spacedBy(EBirdTheme.spacing.space_md_12),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The button is sized square to actionButtonHeight and clipped to a circle, so it matches
        // the height of the Done button next to it.
        OutlinedButton(
            onClick = onBack,
            modifier = Modifier.size(AudioShareDimensions.actionButtonHeight),
            shape = CircleShape,
            contentPadding = PaddingValues(0.dp),
        ) {
            FeatherIcon(
                glyph = FeatherGlyph.ArrowLeft,
                contentDescription = stringResource(R.string.common_back),
                modifier = Modifier.size(AudioShareDimensions.iconSize),
                tint = EBirdTheme.baseColors.baseColorTextDefault,
            )
        }

        // weight(1f) stretches Done over the row width left after the back button and the spacing
        // between them.
        Button(
            onClick = onDone,
            modifier = Modifier
                .weight(1f)
                .height(AudioShareDimensions.actionButtonHeight),
            shape = RoundedCornerShape(AudioShareDimensions.pillButtonRadius),
            colors = ButtonDefaults.buttonColors(
                containerColor = EBirdTheme.baseColors.baseColorPrimaryDefault,
            ),
        ) {
            Text(
                text = stringResource(R.string.common_done),
                style = MaterialTheme.typography.labelLarge.copy(
                    fontWeight = FontWeight.Medium,
                ),
                color = EBirdTheme.baseColors.baseColorTextDefault,
            )
        }
    }
}

/**
 * Asks the user to confirm removing the recording.
 */
@Composable
private fun RemoveRecordingDialog(
    fileName: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // onDismissRequest uses the same callback as Cancel, so tapping outside the dialog or pressing
    // system back also sends DismissRemoveDialog. The title passes fileName as a format argument
    // to the string resource.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = stringResource(R.string.audio_review_remove_title, fileName),
                style = MaterialTheme.typography.headlineSmall,
                color = EBirdTheme.baseColors.baseColorTextDefault,
            )
        },
        text = {
            Text(
                text = stringResource(R.string.audio_review_remove_message),
                style = MaterialTheme.typography.bodyMedium,
                color = EBirdTheme.baseColors.baseColorTextDefault,
            )
        },
        confirmButton = {
            TextButton(onClick = onConfirm) {
                // The critical text colour marks Remove as the destructive choice, in contrast to
                // Cancel's default colour.
                Text(
                    text = stringResource(R.string.common_remove),
                    color = EBirdTheme.baseColors.baseColorTextCritical,
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(
                    text = stringResource(R.string.common_cancel),
                    color = EBirdTheme.baseColors.baseColorTextDefault,
                )
            }
        },
    )
}
