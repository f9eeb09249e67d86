/*
 * Holds the fixed pieces of a battery saver help screen as composable lambdas kept in one object,
 * so each piece is created once and the same instance is reused wherever it is passed. The title
 * and close icon take no receiver. The section pieces extend LazyItemScope, so they can only run
 * as lazy list item content, and the button content runs in a RowScope. Each section pairs a title
 * with a body or a bullet list. Bottom padding spaces them: 16 or 8 after a title and 32 after a
 * body, so the gap between sections is wider than the gap inside one.
 */
package edu.nornedor.birds.ebird.batterySaver

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import edu.nornedor.birds.ebird.R
import edu.nornedor.birds.ebird.ui.theme.EBirdTheme

@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")
object ComposableSingletonsBatterySaverHelpActivity {
    val helpTitle: @Composable (() -> Unit) =
        @Composable {
            Text(
                text = stringResource(R.string.help),
                style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight(400)),
            )
        }
    val goBackIcon: @Composable (() -> Unit) =
        @Composable {
            // Unlike the arrow in the help button, this icon has a content description, since no
            // text sits beside it in this lambda.
            Icon(painter = painterResource(R.drawable.ic_cross), contentDescription = stringResource(R.string.go_back))
        }

    val gpsBasicsTitle: @Composable (LazyItemScope.() -> Unit) =
        @Composable {
            // Only this first section title passes isFirst = true; the later titles leave it out.
            HelpSectionTitle(
                titleRes = R.string.battery_saver_help_gps_basics_title,
                isFirst = true,
                modifier = Modifier.padding(bottom = EBirdTheme.spacing.space_md_16),
            )
        }
    val gpsBasicsBody: @Composable (LazyItemScope.() -> Unit) =
        @Composable {
            HelpSectionBody(
                textRes = R.string.battery_saver_help_gps_basics_body,
                modifier = Modifier.padding(bottom = EBirdTheme.spacing.space_lg_32),
            )
        }
    val signalTipsTitle: @Composable (LazyItemScope.() -> Unit) =
        @Composable {
            HelpSectionTitle(
                titleRes = R.string.battery_saver_help_signal_tips_title,
                modifier = Modifier.padding(bottom = EBirdTheme.spacing.space_sm_8),
            )
        }
    val signalTipsList: @Composable (LazyItemScope.() -> Unit) =
        @Composable {
            // The three tips are resolved with stringResource inside the lambda, so they are read
            // again when it recomposes rather than fixed when the object is created.
            BulletList(
                items =
                    listOf(
                        stringResource(R.string.battery_saver_help_signal_tip_clear_sky),
                        stringResource(R.string.battery_saver_help_signal_tip_wait_for_lock),
                        stringResource(R.string.battery_saver_help_signal_tip_keep_connectivity),
                    ),
                modifier = Modifier.padding(bottom = EBirdTheme.spacing.space_md_16),
            )
        }
    val troubleshootingTitle: @Composable (LazyItemScope.() -> Unit) =
        @Composable {
            HelpSectionTitle(
                titleRes = R.string.battery_saver_help_troubleshooting_title,
                modifier = Modifier.padding(bottom = EBirdTheme.spacing.space_sm_8),
            )
        }
    val troubleshootingBody: @Composable (LazyItemScope.() -> Unit) =
        @Composable {
            HelpSectionBody(
                textRes = R.string.battery_saver_help_troubleshooting_body,
                modifier = Modifier.padding(bottom = EBirdTheme.spacing.space_lg_32),
            )
        }
    val moreSupportTitle: @Composable (LazyItemScope.() -> Unit) =
        @Composable {
            HelpSectionTitle(
                titleRes = R.string.battery_saver_help_more_support_title,
                modifier = Modifier.padding(bottom = EBirdTheme.spacing.space_sm_8),
            )
        }
    val moreSupportBody: @Composable (LazyItemScope.() -> Unit) =
        @Composable {
            HelpSectionBody(
                textRes = R.string.battery_saver_help_more_support_body,
                modifier = Modifier.padding(bottom = EBirdTheme.spacing.space_lg_32),
            )
        }
    val helpButtonContent: @Composable (RowScope.() -> Unit) =
        @Composable {
            // Adds its own Row even though the receiver is already a RowScope, so the label and
            // arrow are centred vertically against each other whatever alignment the calling row
            // uses.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(text = stringResource(R.string.help_screen_generic_button_help))
                Icon(
                    painter = painterResource(R.drawable.ic_browser_view_arrow),
                    contentDescription = null,
                    tint = EBirdTheme.baseColors.baseColorIconDefault,
                    modifier = Modifier.padding(start = EBirdTheme.spacing.space_sm_8),
                )
            }
        }
}
