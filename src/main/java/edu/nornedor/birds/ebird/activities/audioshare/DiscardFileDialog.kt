/*
 * Shows a Material 3 alert dialog that asks whether to throw away a new audio recording or go back
 * to editing it. The dialog holds no state of its own. It only calls one of the two callbacks it
 * is given, so the caller decides what each outcome does and when to stop showing the dialog.
 */
package edu.nornedor.birds.ebird.activities.audioshare

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import edu.nornedor.birds.ebird.R
import edu.nornedor.birds.ebird.ui.theme.EBirdTheme
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton

private val titleContent:@Composable () -> Unit = { Text(
        text = stringResource(id = R.string.audio_share_discard_title),
        style = MaterialTheme.typography.headlineSmall,
        color = EBirdTheme.baseColors.baseColorTextDefault
    )
}

private val messageContent:@Composable () -> Unit = { Text(
        text = stringResource(id = R.string.audio_share_discard_message),
        style = MaterialTheme.typography.bodyMedium,
        color = EBirdTheme.baseColors.baseColorTextDefault
    )
}

private val cancelContent:@Composable RowScope.() -> Unit = { Text(
        text = stringResource(id = R.string.audio_share_discard_cancel),
        color = EBirdTheme.baseColors.baseColorPrimaryDefault
    )
}

private val discardConfirmContent:@Composable RowScope.() -> Unit = { Text(
        text = stringResource(id = R.string.audio_share_discard_confirm),
        color = EBirdTheme.baseColors.baseColorCriticalDefault
    )
}

@Composable
fun DiscardFileDialog(onDiscard: () -> Unit, onContinue: () -> Unit) {
  // Dismissing by back press or by tapping outside calls onContinue, just like the keep-editing
  // button. Only an explicit tap on the discard button reaches onDiscard. The main confirmButton
  // slot holds the keep-editing action, and the destructive choice sits in the secondary
  // dismissButton slot.
  AlertDialog(
    onDismissRequest = onContinue,
    confirmButton = {
      TextButton(onClick = onContinue) { Text(stringResource(R.string.continue_editing)) }
    },
    dismissButton = {
      TextButton(onClick = onDiscard) { Text(stringResource(R.string.discard_new_recording)) }
    },
    title = { Text(stringResource(R.string.discard_recording_title)) },
    text = { Text(stringResource(R.string.discard_recording_message)) }
  )
}
