package edu.nornedor.birds.ebird.activities.audioshare.speciesselection

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import edu.nornedor.birds.ebird.R
import edu.nornedor.birds.ebird.activities.audioshare.helpers.AudioShareDimensions
import edu.nornedor.birds.ebird.ui.theme.EBirdTheme

/**
 * Stateless. The caller owns the query text and the focus requester.
 */
@Composable
private fun SpeciesSearchField(
    query: String,
    onQueryChanged: (String) -> Unit,
    focusRequester: FocusRequester,
    onFocusChanged: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    // Keyed on onFocusChanged so the same handler is reused across recompositions and only rebuilt
    // when the caller passes a new callback. Only the isFocused flag is forwarded.
    val onFocusHandler = remember(onFocusChanged) {
        fun(focusState: FocusState) { onFocusChanged(focusState.isFocused) }
    }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(AudioShareDimensions.iconButtonTouchTarget)
            .clip(RoundedCornerShape(EBirdTheme.spacing.space_lg_24))
            .background(EBirdTheme.baseColors.baseColorSurfaceContainerWeak)
            .padding(horizontal = EBirdTheme.spacing.space_md_16),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_search_24),
            contentDescription = null,
            modifier = Modifier.size(EBirdTheme.spacing.space_lg_24),
            tint = EBirdTheme.baseColors.baseColorIconDefault
        )
        Spacer(modifier = Modifier.width(EBirdTheme.spacing.space_xs_4))
        // weight(1f) gives this box all the width left after the icon and spacer.
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.TopStart
        ) {
            // Hint shown behind the field while the query is empty
            if (query.isEmpty()) {
                // Uses the same bodyLarge style as the field, so the hint lines up with typed
                // text.
                Text(
                    text = stringResource(R.string.species_selection_search_hint),
                    style = MaterialTheme.typography.bodyLarge.copy(
                        color = EBirdTheme.baseColors.baseColorTextHint
                    )
                )
            }
            // Drawn after the hint, so it sits on top and takes the input. Edits go straight to
            // the caller unchanged, and the text shown always comes from query. singleLine keeps
            // it within the fixed row height.
            BasicTextField(
                value = query,
                onValueChange = onQueryChanged,
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focusRequester)
                    .onFocusChanged(onFocusHandler),
                textStyle = MaterialTheme.typography.bodyLarge.copy(
                    color = EBirdTheme.baseColors.baseColorTextDefault
                ),
                singleLine = true,
                cursorBrush = SolidColor(EBirdTheme.baseColors.baseColorPrimaryDefault)
            )
        }
    }
}
