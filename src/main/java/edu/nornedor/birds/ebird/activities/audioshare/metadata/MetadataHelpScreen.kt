/*
 * Shows a full-screen help dialog for audio metadata: a top bar with a title and close button over
 * a scrollable column of seven localized paragraphs. MetadataHelpScreen builds the Dialog,
 * Scaffold and Column, then calls HelpParagraph once per string resource. The only state is the
 * remembered scroll position. The caller owns visibility, and every dismissal path goes through
 * the same onDismiss callback.
 */
package edu.nornedor.birds.ebird.activities.audioshare.metadata

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import edu.nornedor.birds.ebird.R
import edu.nornedor.birds.ebird.ui.theme.EBirdTheme

/**
 * The opt-in is needed because the Material3 TopAppBar is marked experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MetadataHelpScreen(onDismiss: () -> Unit) {
    // A Dialog stays on screen for as long as it is composed, so onDismiss must make the caller
    // stop composing this screen. With usePlatformDefaultWidth off, the Scaffold's fillMaxSize can
    // span the whole window instead of the platform dialog width. A back press or outside tap
    // reaches onDismiss through onDismissRequest, just like the close button.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        // The background modifier, the top bar container and the Scaffold container all use the
        // same surface colour, so the screen looks uniform edge to edge.
        Scaffold(
            modifier = Modifier
                .fillMaxSize()
                .background(color = EBirdTheme.baseColors.baseColorSurfaceDefault),
            topBar = {
                TopAppBar(
                    title = {
                        Text(
                            text = stringResource(R.string.fragment_audio_share_metadata_help_screen_title)
                        )
                    },
                    navigationIcon = {
                        IconButton(onClick = onDismiss) {
                            Icon(
                                imageVector = Icons.Default.Close,
                                contentDescription = null
                            )
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = EBirdTheme.baseColors.baseColorSurfaceDefault
                    )
                )
            },
            containerColor = EBirdTheme.baseColors.baseColorSurfaceDefault
        ) { paddingValues ->
            Column(
                modifier = Modifier.padding(paddingValues)
                    .padding(horizontal = EBirdTheme.spacing.space_md_16)
                    .verticalScroll(rememberScrollState())

            ) {
                // The padding order matters: Scaffold insets come first, then 16 horizontal, then
                // verticalScroll, so the scrolling area sits inside both paddings. The seven
                // paragraphs always appear in this fixed order.
                HelpParagraph(stringResource(R.string.fragment_audio_share_metadata_help_screen_text_1))
                HelpParagraph(stringResource(R.string.fragment_audio_share_metadata_help_screen_text_2))
                HelpParagraph(stringResource(R.string.fragment_audio_share_metadata_help_screen_text_3))
                HelpParagraph(stringResource(R.string.fragment_audio_share_metadata_help_screen_text_4))
                HelpParagraph(stringResource(R.string.fragment_audio_share_metadata_help_screen_text_5))
                HelpParagraph(stringResource(R.string.fragment_audio_share_metadata_help_screen_text_6))
                HelpParagraph(stringResource(R.string.fragment_audio_share_metadata_help_screen_text_7))
            }
        }
    }
}

/**
 * Emits two children, which stack vertically only because the caller places them in a Column.
 */
@Composable
private fun HelpParagraph(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.bodyMedium,
        color = EBirdTheme.baseColors.baseColorTextDefault
    )

    // The gap follows every paragraph, so there are 16 units between paragraphs and after the last
    // one.
    Spacer(modifier = Modifier.height(EBirdTheme.spacing.space_md_16))
}
