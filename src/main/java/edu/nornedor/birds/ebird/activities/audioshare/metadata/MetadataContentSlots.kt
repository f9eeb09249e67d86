/*
 * The fixed pieces of the metadata form (MetadataContent): the help icon, the media-notes
 * placeholder, the recorder field's clear icon and the labels of the bottom bar's Back and Continue
 * buttons. They take no caller data, so each is one shared composable lambda.
 */
package edu.nornedor.birds.ebird.activities.audioshare.metadata

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import edu.nornedor.birds.ebird.R
import edu.nornedor.birds.ebird.activities.audioshare.helpers.AudioShareDimensions
import edu.nornedor.birds.ebird.ui.theme.EBirdTheme

/** Opens the metadata help; labelled "Help" for accessibility. */
internal val infoIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.lichen_ic_circle_info),
        contentDescription = stringResource(R.string.help),
        modifier = Modifier.size(AudioShareDimensions.iconSize),
        tint = EBirdTheme.baseColors.baseColorIconDefault,
    )
}

/** Hint inside the empty media-notes field, in the hint colour. */
internal val mediaNotesPlaceholder: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.fragment_audio_share_metadata_help_screen_text_4),
        style = MaterialTheme.typography.bodyMedium,
        color = EBirdTheme.baseColors.baseColorTextHint,
    )
}

/** Clears the recorder field. */
internal val clearIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.lichen_ic_clear),
        contentDescription = stringResource(R.string.clear),
        modifier = Modifier.size(AudioShareDimensions.smallIconSize),
        tint = EBirdTheme.baseColors.baseColorIconWeak,
    )
}

/** Back arrow of the round outlined button. */
internal val outlinedButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        painter = painterResource(R.drawable.lichen_ic_arrow_left),
        contentDescription = stringResource(R.string.common_back),
        modifier = Modifier.size(AudioShareDimensions.iconSize),
        tint = EBirdTheme.baseColors.baseColorTextDefault,
    )
}

/** Continue label on the filled primary button. */
internal val filledButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.audio_trim_continue),
        style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Medium),
        color = EBirdTheme.baseColors.baseColorOnPrimaryDefault,
    )
}
