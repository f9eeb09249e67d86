/*
 * Holds prebuilt composable lambdas that callers pass into slot parameters of the failed-upload
 * UI, pairing localized strings with theme sizes and colors.
 */
package edu.nornedor.birds.ebird.activities.audioshare.failedupload

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import edu.nornedor.birds.ebird.R
import edu.nornedor.birds.ebird.ui.theme.EBirdTheme

internal object FailedMediaUploadSlots {
  /**
   * Kept as an object property, so one lambda instance is shared by every caller.
   */
  val closeIcon:
    @Composable
    () -> Unit =
    @Composable {
      // The content description gives screen readers a label, since the icon shows no text.
      Icon(
        painter = painterResource(R.drawable.lichen_ic_close),
        contentDescription =
          stringResource(R.string.audio_upload_failed_close_content_description),
        modifier = Modifier.size(EBirdTheme.spacing.space_lg_32),
        tint = EBirdTheme.baseColors.baseColorIconDefault
      )
    }

  /**
   * The RowScope receiver means it can only run inside a Row, such as button content.
   */
  val clearButtonLabel:
    @Composable
    RowScope.() -> Unit =
    @Composable {
      // Vertical padding sets the label's height within its button.
      Text(
        text = stringResource(R.string.clear),
        modifier = Modifier.padding(vertical = EBirdTheme.spacing.space_md_12),
        style = MaterialTheme.typography.titleMedium
      )
    }
}
