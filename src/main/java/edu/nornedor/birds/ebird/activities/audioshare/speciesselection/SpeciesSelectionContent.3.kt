package edu.nornedor.birds.ebird.activities.audioshare.speciesselection

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import edu.nornedor.birds.ebird.ui.theme.EBirdTheme

/**
 * The bottom bar shows the common name, or speciesName when the common name is empty, or nothing
 * when no species is selected.
 */
@Composable
private fun DefaultLayout(
    state: SpeciesSelectionViewModel.UiState,
    onEvent: (SpeciesSelectionViewModel.UiEvent) -> Unit,
    slidableState: MutableState<SlidableState>,
    onSearchFocused: () -> Unit
) {
    // Progress is fixed at 50f and onProgressChange ignores changes, so the bar only displays
    // progress on this screen.
    AudioShareProgressBar(
        title = EBirdResources.getString(Res.string.audioshare_select_species),
        canShowInfo = true,
        onBackClick = { onEvent(SpeciesSelectionViewModel.UiEvent.Back) },
        onInfoClick = { onEvent(SpeciesSelectionViewModel.UiEvent.InfoClicked) },
        slidableState = slidableState,
        progress = 50f,
        onProgressChange = {},
        progressChunks = 5,
        middleContent = {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(EBirdTheme.baseColors.baseColorSurfaceDefault)
            ) {
                // Back is handled by onBackClick on the progress bar, so the inner content's back
                // callback does nothing.
                SpeciesSelectionContent(
                    state = state,
                    onSpeciesSelected = {
                        onEvent(SpeciesSelectionViewModel.UiEvent.SpeciesSelected(it))
                    },
                    onBack = {}
                )
            }
        },
        bottomItems = {
            SpeciesBottomBar(
                selectedSpeciesName = state.selectedSpecies?.commonName?.takeIf { it.isNotEmpty() }
                    ?: state.selectedSpecies?.speciesName,
                selectedSpeciesId = state.selectedSpecies?.speciesId,
                searchQuery = state.searchQuery,
                onSearchQueryChange = {
                    onEvent(
                        SpeciesSelectionViewModel.UiEvent.SearchQueryChanged(
                            it
                        )
                    )
                },
                // Only gaining focus starts the search
                onSearchFocusChanged = { focused ->
                    if (focused) {
                        onSearchFocused()
                    }
                },
                canSelectSpecies = state.canSelectSpecies,
                showDontKnowWarning = state.showDontKnowWarning,
                dontKnowMessage = state.dontKnowMessage,
                isTutorialAllowed = state.isTutorialAllowed,
                onAcknowledgeDontKnowWarning = {
                    onEvent(
                        SpeciesSelectionViewModel.UiEvent.DontKnowSpecies
                    )
                }
            )
        }
    )
}

@Composable
private fun SearchActiveLayout(
    state: SpeciesSelectionViewModel.UiState,
    onEvent: (SpeciesSelectionViewModel.UiEvent) -> Unit,
    focusRequester: FocusRequester,
    onCancelSearch: () -> Unit
) {
    val keyboardController = LocalSoftwareKeyboardController.current

    // Auto-focus and show keyboard when entering search mode
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once each time this layout enters composition, not on
        // recompositions, so typing never re-requests focus. Focus comes first so the keyboard
        // opens for the search field; with no keyboard controller, only focus is requested.
        focusRequester.requestFocus()
        keyboardController?.show()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(EBirdTheme.baseColors.baseColorSurfaceDefault)
    ) {
        SearchToolbar(
            state.searchQuery,
            { onEvent(SpeciesSelectionViewModel.UiEvent.SearchQueryChanged(it)) },
            {
                // Clear search query and exit search mode
                onEvent(SpeciesSelectionViewModel.UiEvent.SearchQueryChanged(""))
                // The query is cleared before leaving search mode, because the bottom bar in the
                // default layout shows the same state.searchQuery and would otherwise keep the old
                // text.
                onCancelSearch()
            },
            {
                // Just clear the text, stay in search mode
                onEvent(SpeciesSelectionViewModel.UiEvent.SearchQueryChanged(""))
            },
            focusRequester
        )

        // Show loading indicator when searching full database
        if (state.isSearchingFullDb) {
            // The spinner sits above the results list rather than replacing it, so current results
            // stay visible during the full database search.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(EBirdTheme.spacing.space_md_16),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(EBirdTheme.spacing.space_lg_24),
                    color = EBirdTheme.baseColors.baseColorPrimaryDefault
                )
            }
        }

        // Search results content
        val hasQuery = state.searchQuery.isNotBlank()
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = EBirdTheme.spacing.space_lg_24)
        ) {
            // hasQuery uses isNotBlank, so a query of only spaces counts as no query.
            searchResultsContent(
                hasQuery = hasQuery,
                state = state,
                onEvent = onEvent
            )
        }
    }
}
