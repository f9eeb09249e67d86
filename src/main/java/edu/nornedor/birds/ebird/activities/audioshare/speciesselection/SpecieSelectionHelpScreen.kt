/*
 * Shows a full-screen dialog of help text about choosing species, with a back arrow in the top bar
 * and a scrolling column of headings and paragraphs below it. Both the dialog's dismiss request
 * and the back arrow call onDismiss, so the caller decides when the dialog leaves composition. The
 * "Learn more" button appears only when onLearnMore is non-null. HelpParagraph is the shared
 * body-text block, and each one adds its own trailing gap.
 */
package edu.nornedor.birds.ebird.activities.audioshare.speciesselection

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import edu.nornedor.birds.ebird.R
import edu.nornedor.birds.ebird.activities.audioshare.helpers.AudioShareDimensions
import edu.nornedor.birds.ebird.ui.theme.EBirdTheme

/**
 * Full-screen informational sheet for species selection.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SpecieSelectionHelpScreen(
    onDismiss: () -> Unit,
    onLearnMore: (() -> Unit)? = null,
) {
    // Full-screen dialog: not limited to the platform default width and drawn behind the system bars.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // The background and container colour are the same surface colour as the top bar, so the
        // bar and body read as one sheet.
        Scaffold(
            modifier = Modifier
                .fillMaxSize()
                .background(EBirdTheme.baseColors.baseColorSurfaceDefault),
            topBar = {
                TopAppBar(
                    title = { },
                    navigationIcon = {
                        IconButton(
                            onClick = onDismiss,
                            content = {
                                Icon(
                                    painter = painterResource(R.drawable.i_eb_ui_arrow_back),
                                    contentDescription = stringResource(R.string.cd_back)
                                )
                            })
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = EBirdTheme.baseColors.baseColorSurfaceDefault,
                    ),
                )
            },
            containerColor = EBirdTheme.baseColors.baseColorSurfaceDefault,
            content = { innerPadding ->
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding)
                        .padding(horizontal = EBirdTheme.spacing.space_lg_24)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The large heading lives inside the scrolling column rather than the top bar,
                    // whose title is empty, so it scrolls away with the text.
                    Spacer(Modifier.height(EBirdTheme.spacing.space_md_16))

                    Text(
                        stringResource(R.string.species_selection_help_title),
                        style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold),
                        color = EBirdTheme.baseColors.baseColorTextDefault,
                    )

                    // The gap before the first section heading uses the same spacing token as the
                    // gap after the title.
                    Spacer(Modifier.height(EBirdTheme.spacing.space_md_16))

                    Text(
                        stringResource(R.string.species_selection_help_section_best_practices),
                        style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold),
                        color = EBirdTheme.baseColors.baseColorTextDefault,
                    )

                    // A smaller spacing token than the others, so each section heading sits closer
                    // to its own paragraphs than to the content above it.
                    Spacer(Modifier.height(EBirdTheme.spacing.space_md_12))

                    // Each HelpParagraph adds its own spacer after the text, so paragraphs need no
                    // spacers between them.
                    HelpParagraph(stringResource(R.string.species_selection_help_paragraph_1))
                    HelpParagraph(stringResource(R.string.species_selection_help_paragraph_2))

                    // This spacer stacks on the one paragraph 2 already added, so the gap before
                    // the avoid heading is two space_md_16 spacers.
                    Spacer(Modifier.height(EBirdTheme.spacing.space_md_16))

                    Text(
                        stringResource(R.string.species_selection_help_section_avoid),
                        style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold),
                        color = EBirdTheme.baseColors.baseColorTextDefault,
                    )

                    Spacer(Modifier.height(EBirdTheme.spacing.space_md_12))

                    // These three paragraphs share the "avoid" heading above them, just as
                    // paragraphs 1 and 2 share the best-practices heading.
                    HelpParagraph(stringResource(R.string.species_selection_help_paragraph_3))
                    HelpParagraph(stringResource(R.string.species_selection_help_paragraph_4))
                    HelpParagraph(stringResource(R.string.species_selection_help_paragraph_5))

                    // With no callback, the column ends after paragraph 5's own trailing spacer
                    // and no button is drawn.
                    if (onLearnMore != null) {
                        Spacer(Modifier.height(EBirdTheme.spacing.space_md_16))
                        // onLearnMore is smart-cast to non-null here because it is a val parameter
                        // checked just above.
                        OutlinedButton(
                            onClick = onLearnMore,
                            shape = MaterialTheme.shapes.small,
                            border = BorderStroke(
                                width = AudioShareDimensions.outlinedButtonBorderWidth,
                                color = EBirdTheme.baseColors.baseColorInteractiveSecondaryOutlineDefault,
                            ),
                            content = {
                                Text(stringResource(R.string.action_learn_more))
                            },
                        )
                        // This bottom spacer is added only with the button; otherwise paragraph
                        // 5's trailing spacer is the last gap.
                        Spacer(Modifier.height(EBirdTheme.spacing.space_lg_24))
                    }
                }
            },
        )
    }
}

/**
 * Callers pass an already-resolved string, so the paragraph's text is whatever stringResource
 * returned in the screen above.
 */
@Composable
private fun HelpParagraph(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.bodyMedium,
        color = EBirdTheme.baseColors.baseColorTextDefault,
    )
    // The trailing spacer belongs to the paragraph, so removing it here would close the gaps
    // between all five paragraphs at once.
    Spacer(Modifier.height(EBirdTheme.spacing.space_md_16))
}
