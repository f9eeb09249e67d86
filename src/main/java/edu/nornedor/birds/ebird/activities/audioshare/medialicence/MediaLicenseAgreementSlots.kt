/*
 * Holds the composable content pieces of the media license agreement bottom sheet, each reading
 * one string or drawable resource and taking its colors from EBirdTheme. The lambdas typed with a
 * RowScope receiver can only be invoked inside a RowScope, such as a row-based content slot. The
 * others fit any composable slot.
 */
package edu.nornedor.birds.ebird.activities.audioshare.medialicence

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
import edu.nornedor.birds.ebird.ui.theme.EBirdTheme

/**
 * Shared composable lambdas used by the media license agreement bottom sheet.
 */
object MediaLicenseAgreementSlots {

  // Close icon of the sheet
  internal val closeIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.lichen_ic_close),
        contentDescription = stringResource(R.string.edits_close_button),
        modifier = Modifier.size(EBirdTheme.spacing.space_lg_32),
        tint = EBirdTheme.baseColors.baseColorIconDefault
    )
  }

  /**
   * Drawn in the critical color, unlike returnLabel, which uses the primary color.
   */
  internal val declineLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.audio_share_media_agreement_decline),
        color = EBirdTheme.baseColors.baseColorCriticalDefault)
  }

  /**
   * Styled with typography.titleLarge so it reads as a heading.
   */
  internal val declineTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.audio_share_media_agreement_decline_title),
        color = EBirdTheme.baseColors.baseColorTextDefault, style =
            MaterialTheme.typography.titleLarge)
  }

  /**
   * The full agreement text takes a RowScope receiver like the labels, so it must be placed in a
   * row-based slot, not a plain column.
   */
  internal val agreementText: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(R.string.audio_share_media_agreement_full_text),
        color = EBirdTheme.baseColors.baseColorTextDefault,
        style = MaterialTheme.typography.labelMedium
    )
  }

  /**
   * Uses typography.bodyMedium, unlike the titleLarge used by declineTitle.
   */
  internal val declineMessage: @Composable () -> Unit = {
    Text(stringResource(R.string.audio_share_media_agreement_decline_message),
        color = EBirdTheme.baseColors.baseColorTextDefault, style =
            MaterialTheme.typography.bodyMedium)
  }

  internal val returnLabel: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(R.string.audio_share_media_agreement_return),
        color = EBirdTheme.baseColors.baseColorPrimaryDefault
    )
  }

  /**
   * Its text takes the surface color, so the hosting container must provide a contrasting
   * background. copy changes only the weight and keeps the rest of labelLarge.
   */
  internal val continueLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.audio_trim_continue),
        color = EBirdTheme.baseColors.baseColorSurfaceDefault, style =
            MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Medium))
  }
}
