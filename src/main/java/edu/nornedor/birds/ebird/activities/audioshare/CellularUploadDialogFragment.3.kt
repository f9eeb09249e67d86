package edu.nornedor.birds.ebird.activities.audioshare

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import edu.nornedor.birds.ebird.R

/**
 * The confirm label is set to normal weight while cancel is medium. The explicit fontWeight
 * overrides the weight from labelLarge.
 */
private val confirmButtonContent:@Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.audio_cellular_upload_confirm),
        fontWeight = FontWeight.Normal,
        style = MaterialTheme.typography.labelLarge
    )
}

/**
 * Medium weight makes the cancel label heavier than the confirm label. The explicit fontWeight
 * replaces the labelLarge weight.
 */
private val cancelButtonContent:@Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.audio_cellular_upload_cancel),
        fontWeight = FontWeight.Medium,
        style = MaterialTheme.typography.labelLarge
    )
}
