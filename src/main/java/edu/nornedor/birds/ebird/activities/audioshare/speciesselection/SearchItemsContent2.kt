package edu.nornedor.birds.ebird.activities.audioshare.speciesselection

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class SearchItemsContent2(
    private val items: List<Any>,
    private val onEvent: (SpeciesSelectionViewModel.UiEvent) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]
        // Items must all be SpeciesItem, else the cast throws ClassCastException.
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
