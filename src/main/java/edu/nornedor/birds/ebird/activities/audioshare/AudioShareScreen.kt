/*
 * Shows the audio-share error dialog driven by view model state. The screen is a full-size box
 * that draws nothing unless the state is ShowError. In that case the error is mapped to a
 * localized title and message and shown in an alert. The alert's buttons report the user's choice
 * back through onEvent as Dismiss or LearnMore.
 */
package edu.nornedor.birds.ebird.activities.audioshare

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import edu.nornedor.birds.ebird.R
import edu.nornedor.birds.ebird.activities.audioshare.AudioShareViewModel.AudioShareError
import edu.nornedor.birds.ebird.activities.audioshare.AudioShareViewModel.UiEvent
import edu.nornedor.birds.ebird.activities.audioshare.AudioShareViewModel.UiState
import edu.nornedor.birds.ebird.ui.theme.EBirdTheme
import androidx.compose.foundation.layout.RowScope

@Composable
fun AudioShareScreen(
    uiState: AudioShareViewModel.UiState,
    onEvent: (UiEvent) -> Unit
) {
    Box(
        modifier = Modifier.fillMaxSize()
    ) {
        // Any other UiState leaves the box empty, and no dialog is composed.
        if (uiState is UiState.ShowError) {
            // toStrings must run in composition because it reads string resources; the pair's
            // first value becomes the title and the second the message.
            val (title, message) = uiState.error.toStrings()
            ValidationErrorDialog(
                title = title,
                message = message,
                onLearnMore = { onEvent(UiEvent.LearnMore) },
                onDismiss = { onEvent(UiEvent.Dismiss) }
            )
        }
    }
}

@Composable
private fun ValidationErrorDialog(
    title: String,
    message: String,
    onLearnMore: () -> Unit,
    onDismiss: () -> Unit
) {
    // Both the OK button and a dismiss request (back press or tapping outside) call onDismiss, so
    // the view model sees the same Dismiss event either way; only the second button sends
    // LearnMore.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("OK") }
        },
        dismissButton = {
            TextButton(onClick = onLearnMore) { Text("Learn More") }
        },
        title = {
            Text(
                text = title,
                style = MaterialTheme.typography.headlineSmall,
                color = EBirdTheme.baseColors.baseColorTextDefault
            )
        },
        text = {
            Text(
                text = message,
                style = MaterialTheme.typography.bodyMedium,
                color = EBirdTheme.baseColors.baseColorTextDefault
            )
        }
    )
}

@Composable
private fun AudioShareError.toStrings(): Pair<String, String> = when (this) {
    AudioShareError.MULTIPLE_FILES -> Pair(
        stringResource(R.string.audio_share_multiple_files_title),
        stringResource(R.string.audio_share_multiple_files_message)
    )
    AudioShareError.INVALID_FORMAT -> Pair(
        stringResource(R.string.audio_share_invalid_format_title),
        stringResource(R.string.audio_share_invalid_format_message)
    )
    AudioShareError.FILE_TOO_LARGE -> Pair(
        stringResource(R.string.audio_share_file_too_large_title),
        stringResource(R.string.audio_share_file_too_large_message)
    )
    AudioShareError.FILE_TOO_SMALL -> Pair(
        stringResource(R.string.audio_share_file_too_small_title),
        stringResource(R.string.audio_share_file_too_small_message)
    )
    AudioShareError.NO_CHECKLIST -> Pair(
        stringResource(R.string.audio_share_no_checklist_title),
        stringResource(R.string.audio_share_no_checklist_message)
    )
}

/**
 * The RowScope receiver gives this lambda the shape of a button's content slot; it shows the okay
 * string in the primary colour.
 */
private val okayButtonContent:@Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.okay),
        color = EBirdTheme.baseColors.baseColorPrimaryDefault)
}


/**
 * Same slot shape as okayButtonContent, but it shows the learn_more string in the default text
 * colour.
 */
private val learnMoreContent:@Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.learn_more),
        color = EBirdTheme.baseColors.baseColorTextDefault)
}
