package edu.nornedor.birds.ebird.activities.audioshare.speciesselection

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import edu.nornedor.birds.ebird.R
import edu.nornedor.birds.ebird.ui.theme.EBirdTheme

// List content of the search-active layout: search results plus the entire-database row while
// searching, otherwise the "don't know" row followed by the checklist species.
@OptIn(ExperimentalFoundationApi::class)
private fun LazyListScope.searchActiveLayoutItems(
    isSearchActive: Boolean,
    state: SpeciesSelectionViewModel.UiState,
    onEvent: (SpeciesSelectionViewModel.UiEvent) -> Unit,
) {
    if (isSearchActive) {
        // Keys must be unique within the lazy list, because Compose throws on a duplicate key, so
        // each speciesCode may appear only once in searchResults. Stable keys also let animateItem
        // animate rows as the results change.
        items(
            items = state.searchResults,
            key = { it.speciesCode },
            contentType = { null },
            itemContent = { species ->
                SpeciesSearchRow(
                    species = species,
                    modifier = Modifier
                        .animateItem()
                        .clickableSingle(
                            onClick = {
                                onEvent.invoke(
                                    SpeciesSelectionViewModel.UiEvent.SpeciesSelected(
                                        species
                                    )
                                )
                            }
                        )
                )
            },
        )

        // Appended after the results, so this row is always the last item while searching.
        if (state.showSearchEntireDbRow) {
            item {
                SearchEntireDbRow {
                    onEvent(SpeciesSelectionViewModel.UiEvent.SearchEntireDatabase)
                }
            }
        }
    } else {
        item {
            Text(
                text = stringResource(id = R.string.species_selection_dont_know_button),
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onEvent(SpeciesSelectionViewModel.UiEvent.DontKnowSpecies) }
                    .padding(vertical = EBirdTheme.spacing.space_md_12),
                color = EBirdTheme.baseColors.baseColorTextDefault,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        // The divider is only added when rows follow it, so an empty checklist shows just the
        // "don't know" row.
        if (state.checklistSpecies.isEmpty().not()) {
            item {
                HorizontalDivider(
                    modifier = Modifier.padding(vertical = EBirdTheme.spacing.space_sm_8),
                    thickness = 1.dp,
                    color = EBirdTheme.baseColors.baseColorBackgroundUnselectedSelected
                )
            }

            // These can reuse speciesCode keys without clashing with the search results, because
            // the two branches never fill the list at the same time.
            items(
                items = state.checklistSpecies,
                key = { it.speciesCode },
                contentType = { null },
                itemContent = { species ->
                    SpeciesSearchRow(
                        species = species,
                        modifier = Modifier
                            .animateItem()
                            .clickableSingle(
                                onClick = {
                                    onEvent.invoke(
                                        SpeciesSelectionViewModel.UiEvent.SpeciesSelected(
                                            species
                                        )
                                    )
                                }
                            )
                    )
                },
            )
        }
    }
}
