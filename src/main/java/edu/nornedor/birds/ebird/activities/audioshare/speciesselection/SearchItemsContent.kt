/*
 * Renders one lazy-list entry by index as a species row, whose click sends a SpeciesSelected event
 * carrying that same item through onEvent.
 */
package edu.nornedor.birds.ebird.activities.audioshare.speciesselection

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class SearchItemsContent(
    private val items: List<Any>,
    private val onEvent: (SpeciesSelectionViewModel.UiEvent) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]
        // An entry that is not a SpeciesItem throws ClassCastException here, so the list must hold
        // only species items.
        item as SpeciesSelectionViewModel.SpeciesItem
        SearchSpeciesListItem(
            item,
            {
                onEvent(
                    SpeciesSelectionViewModel.UiEvent.SpeciesSelected(
                        item
                    )
                )
            }
        )
    }
}
