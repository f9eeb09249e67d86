package edu.nornedor.birds.ebird.activities.audioshare

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import edu.nornedor.birds.ebird.R

/**
 * Dismissing the dialog by tapping outside or pressing back counts as continuing, so only the
 * discard button can throw the recording away.
 */
@Composable
fun DiscardFileDialog(onDiscard: () -> Unit, onContinue: () -> Unit) {
  // The confirm slot holds continue editing, and the dismiss slot holds discard.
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
