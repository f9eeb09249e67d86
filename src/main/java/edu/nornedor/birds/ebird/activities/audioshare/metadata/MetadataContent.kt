/*
 * Renders a stateless metadata form that reads every shown value from MetadataUiState and reports
 * each user action to the caller as a UiEvent through onEvent. The view model therefore owns all
 * state changes. The screen stacks an app bar, a weighted scrolling column holding the media-notes
 * and recorder fields, and a fixed bottom bar. The isImportSequence flag switches between two
 * layouts. The import layout has a close button plus the Back/Continue bottom bar. The editing
 * layout has a back chevron plus a Save button enabled by hasUnsavedChanges.
 */
package edu.nornedor.birds.ebird.activities.audioshare.metadata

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
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import edu.nornedor.birds.ebird.R
import edu.nornedor.birds.ebird.activities.audioshare.helpers.AudioShareDimensions
import edu.nornedor.birds.ebird.activities.audioshare.metadata.MetadataViewModel.UiEvent
import edu.nornedor.birds.ebird.ui.theme.EBirdTheme

/**
 * Metadata form UI for AudioShare metadata.
 *
 * Media notes and Recorder fields live at the top of the scrollable body.
 */
@Composable
fun MetadataContent(
    uiState: MetadataViewModel.MetadataUiState,
    onEvent: (UiEvent) -> Unit,
) {
    // While the keyboard is open, back presses dismiss it instead of leaving
    // the screen.
    val focusManager = androidx.compose.ui.platform.LocalFocusManager.current
    // The controller type is nullable, which is why the back handler below uses a safe call and
    // only clears focus when no controller is available.
    val keyboardController =
        androidx.compose.ui.platform.LocalSoftwareKeyboardController.current
    // Density converts the keyboard inset to pixels so it can be compared with zero.
    val density = androidx.compose.ui.platform.LocalDensity.current
    // Any bottom inset above zero pixels counts as an open keyboard, so even a partially animated
    // keyboard enables the handler below.
    val imeVisible = androidx.compose.foundation.layout.WindowInsets.ime
        .getBottom(density) > 0
    // When the handler is disabled, back presses fall through to whatever handler sits below it,
    // so normal Back navigation is untouched while the keyboard is closed.
    androidx.activity.compose.BackHandler(enabled = imeVisible) {
        // Hiding the keyboard alone would leave the text field focused with its cursor showing.
        keyboardController?.hide()
        // Clearing focus moves focus off the active field, which removes its cursor.
        focusManager.clearFocus()
    }

    // imePadding on the outer column shrinks its height by the keyboard, so the weighted middle
    // column gives up the space and the bottom bar stays visible above the keyboard.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(EBirdTheme.baseColors.baseColorSurfaceDefault)
            .imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // App bar
        MetadataAppBar(
            speciesName = uiState.speciesName,
            isImportSequence = uiState.isImportSequence,
            saveEnabled = uiState.hasUnsavedChanges,
            onBack = { onEvent(UiEvent.Back) },
            onClose = { onEvent(UiEvent.Close) },
            onSave = { onEvent(UiEvent.Save) },
        )

        // Scrollable form content — fills remaining space so bottom bar sticks
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = EBirdTheme.spacing.space_lg_24),
        ) {
            // Title row
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = EBirdTheme.spacing.space_sm_8),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // weight(1f) lets the title take all the row width left over, which pushes the
                // info button to the end edge.
                Text(
                    text = stringResource(R.string.audio_metadata_title),
                    style = MaterialTheme.typography.titleLarge.copy(
                        fontWeight = FontWeight.SemiBold,
                    ),
                    color = EBirdTheme.baseColors.baseColorTextDefault,
                    modifier = Modifier.weight(1f),
                )
                // This only reports InfoClicked; what the tap shows is decided by whoever handles
                // onEvent.
                IconButton(onClick = { onEvent(UiEvent.InfoClicked) }) {
                    infoIcon()
                }
            }

            // Media notes
            Text(
                text = stringResource(R.string.audio_metadata_media_notes),
                style = MaterialTheme.typography.titleSmall.copy(
                    fontWeight = FontWeight.SemiBold,
                ),
                color = EBirdTheme.baseColors.baseColorTextDefault,
            )
            // The small gap under a section label, repeated before each field.
            Spacer(modifier = Modifier.height(EBirdTheme.spacing.space_sm_8))
            // The field shows uiState.mediaNotes, and each keystroke sends MediaNotesChanged with
            // the whole new text, so the typed text only appears once the caller feeds the updated
            // state back in. minLines = 3 keeps the field at least three lines tall. The
            // transparent indicator colors remove the underline, leaving only the rounded filled
            // container.
            TextField(
                value = uiState.mediaNotes,
                onValueChange = { onEvent(UiEvent.MediaNotesChanged(it)) },
                modifier = Modifier.fillMaxWidth(),
                placeholder = {
                    mediaNotesPlaceholder()
                },
                keyboardOptions = KeyboardOptions.Default.copy(
                    capitalization = KeyboardCapitalization.Sentences,
                ),
                minLines = 3,
                shape = RoundedCornerShape(AudioShareDimensions.textFieldCornerRadius),
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = EBirdTheme.baseColors.baseColorSurfaceContainerWeak,
                    unfocusedContainerColor = EBirdTheme.baseColors.baseColorSurfaceContainerWeak,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                ),
            )
            // The larger gap separates the media-notes section from the recorder section.
            Spacer(modifier = Modifier.height(EBirdTheme.spacing.space_md_16))

            // Recorder
            Text(
                text = stringResource(R.string.audio_metadata_recorder),
                style = MaterialTheme.typography.titleSmall.copy(
                    fontWeight = FontWeight.SemiBold,
                ),
                color = EBirdTheme.baseColors.baseColorTextDefault,
            )
            // Same label-to-field gap as the media-notes section, so both sections line up.
            Spacer(modifier = Modifier.height(EBirdTheme.spacing.space_sm_8))
            // singleLine keeps the recorder on one line. Its styling matches the media-notes
            // field, so both share one corner radius and container color.
            TextField(
                value = uiState.recorder,
                onValueChange = { onEvent(UiEvent.RecorderChanged(it)) },
                modifier = Modifier.fillMaxWidth(),
                trailingIcon = {
                    if (uiState.recorder.isNotEmpty()) {
                        // The clear button is only composed when the recorder text is non-empty.
                        // It sends a dedicated ClearRecorder event rather than a RecorderChanged
                        // event.
                        IconButton(onClick = { onEvent(UiEvent.ClearRecorder) }) {
                            clearIcon()
                        }
                    }
                },
                singleLine = true,
                shape = RoundedCornerShape(AudioShareDimensions.textFieldCornerRadius),
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = EBirdTheme.baseColors.baseColorSurfaceContainerWeak,
                    unfocusedContainerColor = EBirdTheme.baseColors.baseColorSurfaceContainerWeak,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                ),
            )

        }

        // Bottom navigation bar (fixed at bottom, only for import sequence)
        if (uiState.isImportSequence) {
            // In the import sequence the app bar's left button closes instead of going back, so
            // this bar holds the only Back button. It sends the same UiEvent.Back as the editing
            // layout's chevron.
            MetadataBottomBar(
                onBack = { onEvent(UiEvent.Back) },
                onContinue = { onEvent(UiEvent.Continue) },
            )
            // The trailing gap is only added together with the bar, so the editing layout ends
            // flush at the bottom.
            Spacer(modifier = Modifier.height(EBirdTheme.spacing.space_md_16))
        }
    }
}

// ── Internals ────────────────────────────────────────────────────────────────

@Composable
private fun MetadataAppBar(
    speciesName: String,
    isImportSequence: Boolean,
    saveEnabled: Boolean,
    onBack: () -> Unit,
    onClose: () -> Unit,
    onSave: () -> Unit,
) {
    // The Box overlays its children, each aligned on its own. The title is therefore not laid out
    // after the icon; instead its start and end padding reserve room for the buttons. The start
    // padding clears the icon button. The end padding reserves room for the Save button when
    // editing, or mirrors the start padding when importing.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(AudioShareDimensions.appBarHeight)
            .padding(horizontal = EBirdTheme.spacing.space_xs_4),
    ) {
        // Left button: close for import sequence, back for editing
        IconButton(
            onClick = if (isImportSequence) onClose else onBack,
            modifier = Modifier
                .align(Alignment.CenterStart)
                .size(AudioShareDimensions.iconButtonTouchTarget),
        ) {
            // The drawable and the content description are both chosen by isImportSequence, so the
            // spoken label always matches the icon shown.
            Icon(
                painter = painterResource(
                    if (isImportSequence) R.drawable.ic_baseline_close_24px
                    else R.drawable.ic_chevron_left,
                ),
                contentDescription = stringResource(
                    if (isImportSequence) R.string.edits_close_button
                    else R.string.back,
                ),
                tint = EBirdTheme.baseColors.baseColorIconDefault,
            )
        }

        // Title right after the close/back icon (immediately after the X)
        Text(
            text = speciesName,
            style = MaterialTheme.typography.titleLarge,
            color = EBirdTheme.baseColors.baseColorTextDefault,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(
                    start = AudioShareDimensions.actionButtonHeight,
                    end = if (isImportSequence) AudioShareDimensions.actionButtonHeight
                    else AudioShareDimensions.appBarTitleEndPaddingWithAction,
                ),
        )

        // Save button (only for editing existing metadata, not import sequence)
        if (!isImportSequence) {
            // The button is disabled whenever saveEnabled is false, so Save can only be sent while
            // the caller reports unsaved changes.
            TextButton(
                onClick = onSave,
                enabled = saveEnabled,
                modifier = Modifier.align(Alignment.CenterEnd),
            ) {
                // The explicit color overrides the button's own content color. Because of that,
                // this line has to switch to the hint color itself to look disabled.
                Text(
                    text = stringResource(R.string.audio_trim_save),
                    style = MaterialTheme.typography.labelLarge.copy(
                        fontWeight = FontWeight.SemiBold,
                    ),
                    color = if (saveEnabled) EBirdTheme.baseColors.baseColorPrimaryDefault
                    else EBirdTheme.baseColors.baseColorTextHint,
                )
            }
        }
    }
}

/**
 * The bottom bar is a row with a circular back button and a continue button. The back button is a
 * square of actionButtonHeight, and the continue button takes the remaining width at the same
 * height, so both line up vertically.
 */
@Composable
private fun MetadataBottomBar(
    onBack: () -> Unit,
    onContinue: () -> Unit,
) {
    // spacedBy puts a fixed space_md_12 gap between the two buttons. The horizontal padding
    // matches the form column's side margins.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = EBirdTheme.spacing.space_lg_24),
        horizontalArrangement = Arrangement.spacedBy(EBirdTheme.spacing.space_md_12),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Back button (circular outline)
        OutlinedButton(
            onClick = onBack,
            modifier = Modifier.size(AudioShareDimensions.actionButtonHeight),
            shape = CircleShape,
            contentPadding = PaddingValues(0.dp),
        ) {
            // Zero content padding lets the button's content use the full circle.
            outlinedButtonContent()
        }

        // Continue button (rounded filled)
        Button(
            onClick = onContinue,
            modifier = Modifier
                .weight(1f)
                .height(AudioShareDimensions.actionButtonHeight),
            shape = RoundedCornerShape(AudioShareDimensions.pillButtonRadius),
            colors = ButtonDefaults.buttonColors(
                containerColor = EBirdTheme.baseColors.baseColorPrimaryDefault,
            ),
        ) {
            // The filled primary container color is set explicitly rather than taken from the
            // theme default.
            filledButtonContent()
        }
    }
}
