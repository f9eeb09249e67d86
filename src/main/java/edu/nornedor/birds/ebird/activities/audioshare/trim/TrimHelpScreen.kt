/*
 * Renders a full-screen, scrollable help page about trimming audio as a dialog over the current
 * screen. TrimHelpScreen wraps a Scaffold in a Dialog, and the top bar's back arrow and the
 * dialog's own dismiss request both call onDismiss. The only other action is the outlined button,
 * which calls onLearnMore. Apart from scroll position the screen keeps no state, and HelpParagraph
 * gives each block of body text the same trailing gap.
 */
package edu.nornedor.birds.ebird.activities.audioshare.trim

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import edu.nornedor.birds.ebird.R
import edu.nornedor.birds.ebird.activities.audioshare.helpers.AudioShareDimensions
import edu.nornedor.birds.ebird.ui.theme.EBirdTheme

/**
 * Full-screen help overlay for trimming. Presented as a [Dialog]
 * with `usePlatformDefaultWidth = false` + `decorFitsSystemWindows = false`
 * so the surface is edge-to-edge.
 *
 * The screen is informational only: a single action button invokes
 * [onLearnMore].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TrimHelpScreen(
    onDismiss: () -> Unit,
    onLearnMore: () -> Unit
) {
    // A back press and the back arrow both go to onDismiss, but the dialog stays up as long as it
    // is composed, so the caller must stop composing TrimHelpScreen to close it.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        ),
    ) {
        // The surface colour is set on the modifier, the Scaffold container and the top bar alike,
        // so no other colour shows behind any part of the edge-to-edge surface.
        Scaffold(
            modifier = Modifier.fillMaxSize().background(EBirdTheme.baseColors.baseColorSurfaceDefault),
            topBar = {
                TopAppBar(
                    title = { Text(text = stringResource(id = R.string.personal_profile_screen_title)) },
                    navigationIcon = {
                        IconButton(onClick = onDismiss) {
                            // With a null contentDescription, accessibility services get no label
                            // for the back arrow.
                            Icon(
                                painter = painterResource(id = R.drawable.svg_arrow_back),
                                contentDescription = null
                            )
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = EBirdTheme.baseColors.baseColorSurfaceDefault
                    )
                )
            },
            containerColor = EBirdTheme.baseColors.baseColorSurfaceDefault,
        ) { padding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(horizontal = EBirdTheme.spacing.spaceLg24)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The Column applies the Scaffold padding before verticalScroll, so content begins
                // below the top bar and scrolls inside that padding; this spacer separates the
                // heading from the bar.
                Spacer(Modifier.height(EBirdTheme.spacing.spaceMd16))
                Text(
                    text = stringResource(id = R.string.trim_help_title),
                    style = MaterialTheme.typography.headlineSmall.copy(
                        fontWeight = FontWeight.Bold
                    ),
                    color = EBirdTheme.baseColors.baseColorTextDefault,
                )

                Spacer(Modifier.height(EBirdTheme.spacing.spaceMd12))

                // HelpParagraph adds its own spaceMd16 gap, so the space between this subtitle and
                // the heading below is spaceMd16 plus the spaceMd12 that follows.
                HelpParagraph(text = stringResource(id = R.string.trim_help_section_best_practices_subtitle))

                Spacer(Modifier.height(EBirdTheme.spacing.spaceMd12))

                Text(
                    text = stringResource(id = R.string.trim_help_section_best_practices),
                    style = MaterialTheme.typography.titleSmall.copy(
                        fontWeight = FontWeight.Bold
                    ),
                    color = EBirdTheme.baseColors.baseColorTextDefault,
                )

                Spacer(Modifier.height(EBirdTheme.spacing.spaceMd12))

                // Each paragraph ends with a spaceMd16 gap. Together with the spacer at 115, the
                // button sits two such gaps below the last paragraph.
                HelpParagraph(text = stringResource(id = R.string.trim_help_paragraph_1))
                HelpParagraph(text = stringResource(id = R.string.trim_help_paragraph_2))
                HelpParagraph(text = stringResource(id = R.string.trim_help_paragraph_3))

                Spacer(Modifier.height(EBirdTheme.spacing.spaceMd16))

                // The explicit BorderStroke replaces the button's default outline, using the
                // shared border width and the secondary interactive outline colour.
                OutlinedButton(
                    onClick = onLearnMore,
                    shape = MaterialTheme.shapes.small,
                    border = BorderStroke(
                        width = AudioShareDimensions.outlinedButtonBorderWidth,
                        color = EBirdTheme.baseColors.baseColorInteractiveSecondaryOutlineDefault
                    )
                ) {
                    Text(
                        text = stringResource(id = R.string.trim_help_learn_more_button),
                    )
                }

                // Leaves trailing space after the button, so it does not end flush with the bottom
                // edge when the page is scrolled to its end.
                Spacer(Modifier.height(EBirdTheme.spacing.spaceLg24))
            }
        }
    }
}

/**
 * Draws body text in the default text colour and always follows it with a spaceMd16 spacer, so
 * callers stack paragraphs without adding their own gaps. The last paragraph in a run also gets
 * the gap.
 */
@Composable
private fun HelpParagraph(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.bodyMedium,
        color = EBirdTheme.baseColors.baseColorTextDefault,
    )
    Spacer(Modifier.height(EBirdTheme.spacing.spaceMd16))
}
