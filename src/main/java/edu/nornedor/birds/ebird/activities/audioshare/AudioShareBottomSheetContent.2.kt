package edu.nornedor.birds.ebird.activities.audioshare

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import edu.nornedor.birds.ebird.R
import edu.nornedor.birds.ebird.ui.theme.EBirdTheme

/**
 * Label for the add button. It uses the on-primary text color, so it is meant to sit on a
 * primary-colored button fill. Reusing it on another background may leave the text hard to read.
 */
val addButtonContent:@Composable RowScope.()->Unit = {
    Text(
        text = stringResource(R.string.audio_share_add_button),
        style = MaterialTheme.typography.labelLarge,
        color = EBirdTheme.baseColors.baseColorOnPrimaryDefault
    )
}

/**
 * Cancel label in the default text color rather than on-primary, so the secondary action stands
 * apart from the add button.
 */
val cancelButtonContent:@Composable RowScope.()->Unit = {
    Text(
        text = stringResource(R.string.cancel),
        style = MaterialTheme.typography.labelLarge,
        color = EBirdTheme.baseColors.baseColorTextDefault
    )
}
