package edu.nornedor.birds.ebird.activities.audioshare.speciesselection

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import edu.nornedor.birds.ebird.activities.audioshare.helpers.AudioShareDimensions
import edu.nornedor.birds.ebird.ui.theme.EBirdTheme

/**
 * Stateless: the caller owns the query, and onQueryChanged must feed the new text back into query
 * or typed characters never appear. onClear is expected to empty it.
 */
@Composable
private fun SearchToolbar(
    query: String,
    onQueryChanged: (String) -> Unit,
    onBack: () -> Unit,
    onClear: () -> Unit,
    focusRequester: FocusRequester,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(EBirdTheme.spacing.space_xl_64)
            .padding(horizontal = EBirdTheme.spacing.space_sm_8),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(
            onClick = onBack,
            modifier = Modifier.size(EBirdTheme.spacing.space_lg_32),
        ) {
            Icon(
                painter = painterResource(id = edu.nornedor.birds.ebird.R.drawable.ic_arrow_back_24px),
                contentDescription = stringResource(
                    id = edu.nornedor.birds.ebird.R.string.open_edit_species_list_button_content_description,
                ),
            )
        }

        Spacer(modifier = Modifier.width(EBirdTheme.spacing.space_md_16))

        // The weight gives the text field all the width left after the back button and spacer. It
        // also widens again when the clear button is removed.
        Box(modifier = Modifier.weight(1f)) {
            // Placeholder hint drawn under the field while nothing has been typed
            if (query.isEmpty()) {
                Text(
                    text = stringResource(id = edu.nornedor.birds.ebird.R.string.species_selection_search_hint),
                    color = EBirdTheme.baseColors.baseColorTextHint,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            // Declared after the hint so the Box draws it on top, and the hint sits underneath as
            // a placeholder. The focusRequester is attached here, so requestFocus on it throws
            // until this field is in composition.
            BasicTextField(
                value = query,
                onValueChange = onQueryChanged,
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focusRequester),
                textStyle = MaterialTheme.typography.bodyLarge.copy(
                    color = EBirdTheme.baseColors.baseColorTextDefault,
                ),
                singleLine = true,
                cursorBrush = SolidColor(EBirdTheme.baseColors.baseColorTextDefault),
            )
        }

        // Shown only while there is text to clear, so an empty query shows only the hint.
        if (query.isNotEmpty()) {
            IconButton(
                onClick = onClear,
                modifier = Modifier.size(AudioShareDimensions.iconButtonTouchTarget),
            ) {
                Icon(
                    painter = painterResource(id = edu.nornedor.birds.ebird.R.drawable.ic_close_24px),
                    contentDescription = stringResource(
                        id = edu.nornedor.birds.ebird.R.string.comment_close_content_description,
                    ),
                )
            }
        }
    }
}

@Composable
private fun SearchChecklistHeader() {
    // uppercase() is locale-invariant, so letters with locale-specific casing may not convert as
    // the device locale would.
    Text(
        text = stringResource(id = edu.nornedor.birds.ebird.R.string.species_selection_on_checklist_header).uppercase(),
        modifier = Modifier.padding(
            top = EBirdTheme.spacing.space_md_16,
            bottom = EBirdTheme.spacing.space_sm_8,
        ),
        color = EBirdTheme.baseColors.baseColorTextDefault,
        style = MaterialTheme.typography.labelSmall.copy(
            fontWeight = FontWeight.SemiBold,
        ),
    )
}
