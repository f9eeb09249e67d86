package edu.nornedor.birds.ebird.activities.audioshare.speciesselection

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import edu.nornedor.birds.ebird.R
import edu.nornedor.birds.ebird.activities.audioshare.helpers.AudioShareDimensions
import edu.nornedor.birds.ebird.ui.theme.EBirdTheme

// Lays out the toolbar, spectrogram, search field and checklist species.
@Composable
private fun DefaultLayout(
    state: SpeciesSelectionViewModel.UiState,
    onEvent: (SpeciesSelectionViewModel.UiEvent) -> Unit,
    focusRequester: FocusRequester,
    onSearchFocused: () -> Unit,
    spectrogramState: SpectrogramUiState = SpectrogramUiState(),
    onSpectrogramPlayPause: () -> Unit = {},
    onSpectrogramSeek: (Float) -> Unit = {},
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SpeciesToolbar(
            fileName = state.audioFileName,
            metadata = state.audioMetadata,
            onBack = { onEvent(SpeciesSelectionViewModel.UiEvent.ToolbarNavigationClick) },
        )

        // Only this inner column scrolls, so the toolbar above it stays pinned while the
        // spectrogram, search field and species list scroll together.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The spectrogram sits inside the scrolling column, so it scrolls off the screen with
            // the rest of the content.
            SpectrogramPlayer(
                state = spectrogramState,
                onPlayPause = onSpectrogramPlayPause,
                onSeek = onSpectrogramSeek,
            )
            Spacer(modifier = Modifier.height(EBirdTheme.spacing.space_md_16))

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = EBirdTheme.spacing.space_lg_24,
                        end = EBirdTheme.spacing.space_sm_8,
                    ),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight gives the titles all width the close button doesn't use, which keeps
                // the button at the end edge even when the text wraps.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = stringResource(R.string.species_selection_choose_title),
                        color = EBirdTheme.baseColors.baseColorTextDefault,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    Spacer(modifier = Modifier.height(EBirdTheme.spacing.space_xxs_2))
                    Text(
                        text = stringResource(R.string.species_selection_subtitle),
                        color = EBirdTheme.baseColors.baseColorTextWeak,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // This close button sends SearchBackClick, not the toolbar's navigation event, so
                // it goes through the search-back handling.
                IconButton(
                    onClick = { onEvent(SpeciesSelectionViewModel.UiEvent.SearchBackClick) },
                ) {
                    Icon(
                        imageVector = Icons.Filled.Close,
                        contentDescription = null,
                    )
                }
            }

            Spacer(modifier = Modifier.height(EBirdTheme.spacing.space_md_16))

            // The field shows state.searchQuery, and each edit goes back as an event, so the text
            // changes only when that state updates.
            SpeciesSearchField(
                query = state.searchQuery,
                onQueryChange = {
                    onEvent(SpeciesSelectionViewModel.UiEvent.SearchQueryChange(it))
                },
                focusRequester = focusRequester,
                onFocusChange = {
                    if (it) {
                        // Only gaining focus is reported; losing focus is ignored.
                        onSearchFocused()
                    }
                },
                modifier = Modifier.padding(
                    horizontal = EBirdTheme.spacing.space_lg_24,
                    vertical = 0.dp,
                ),
            )

            Spacer(modifier = Modifier.height(EBirdTheme.spacing.space_md_16))

            // The button fills the width, and its height is the touch-target size, so the whole
            // row is tappable.
            TextButton(
                onClick = { onEvent(SpeciesSelectionViewModel.UiEvent.ChecklistButtonClick) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(AudioShareDimensions.iconButtonTouchTarget),
            ) {
                Icon(
                    imageVector = Icons.Filled.Add,
                    contentDescription = null,
                )
            }

            // With no checklist species, neither the header nor any rows are drawn, so the add
            // button is the last item.
            if (state.checklistSpecies.isNotEmpty()) {
                ChecklistHeader()
                // Rows follow the list order, and each click sends the item it was drawn from.
                state.checklistSpecies.forEach { item ->
                    SpeciesListItem(item) {
                        onEvent(SpeciesSelectionViewModel.UiEvent.SpeciesClick(item))
                    }
                }
            }
        }
    }
}
