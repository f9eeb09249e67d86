package edu.nornedor.birds.ebird.activities.audioshare.speciesselection

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import edu.nornedor.birds.ebird.ui.theme.EBirdTheme

/**
 * These category ids get the frequency column header and frequency-style rows. Together with the
 * ecosystem category, they also get the filter field.
 */
private val FREQ_DOT_CATEGORIES = setOf("species", "issf", "form", "intergrade", "domestic")

@Composable
fun SpeciesSelectionContent(
    uiState: SpeciesSelectionViewModel.UiState,
    onEvent: (SpeciesSelectionViewModel.UiEvent) -> Unit,
    spectrogramState: SpectrogramUiState = SpectrogramUiState(),
    onSpectrogramPlayPause: () -> Unit = {},
    onSpectrogramSeek: (Float) -> Unit = {},
) {
    // Search mode swaps out the whole default layout, so DefaultLayout leaves composition and its
    // tab index starts again at 0 when search is dismissed. This flag is not saved across
    // configuration changes.
    var isSearchActive by remember { mutableStateOf(false) }
    // This is created here rather than in each layout so that both layouts use the same requester.
    val focusRequester = remember { FocusRequester() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(EBirdTheme.baseColors.baseColorSurfaceDefault),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        if (isSearchActive) {
            SearchActiveLayout(
                state = uiState,
                onEvent = onEvent,
                focusRequester = focusRequester,
                onDismiss = { isSearchActive = false },
            )
        } else {
            DefaultLayout(
                state = uiState,
                onEvent = onEvent,
                focusRequester = focusRequester,
                onSearchClick = { isSearchActive = true },
                spectrogramState = spectrogramState,
                onSpectrogramPlayPause = onSpectrogramPlayPause,
                onSpectrogramSeek = onSpectrogramSeek,
            )
        }
    }

}

@Composable
private fun DefaultLayout(
    state: SpeciesSelectionViewModel.UiState,
    onEvent: (SpeciesSelectionViewModel.UiEvent) -> Unit,
    focusRequester: FocusRequester,
    onSearchClick: () -> Unit,
    spectrogramState: SpectrogramUiState,
    onSpectrogramPlayPause: () -> Unit,
    onSpectrogramSeek: (Float) -> Unit,
) {
    var selectedCategoryIndex by remember { mutableIntStateOf(0) }

    Column(modifier = Modifier.fillMaxSize()) {
        if (state.spectrogram is SpectrogramFetchState.Loaded) {
            Column(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            ) {
                WaveformPlayer(
                    data = state.spectrogramData,
                    mel = state.spectrogram,
                    height = 160.dp,
                    currentTime = spectrogramState.currentTime,
                    duration = spectrogramState.duration,
                    isPlaying = spectrogramState.isPlaying,
                    onPlayPause = onSpectrogramPlayPause,
                    onSeek = onSpectrogramSeek,
                )
            }
        }

        state.singleResult?.let { top ->
            HorizontalDivider(
                thickness = 1.dp,
                color = EBirdTheme.baseColors.baseColorDividerColor,
            )
            HeroBirdCard(
                bird = top,
                onPlaySound = {
                    onEvent(SpeciesSelectionViewModel.UiEvent.OnPlaySound(top.id))
                },
            )
            HorizontalDivider(
                thickness = 1.dp,
                color = EBirdTheme.baseColors.baseColorDividerColor,
            )
        }

        // buildCategoryList takes no arguments, so the coordinate keys are the only thing that
        // forces a rebuild.
        val categories = remember(state.latitude, state.longitude) {
            buildCategoryList()
        }
        // The id from the UI state wins over the local tab index. This id drives the loading
        // spinner and the choice of row style.
        val selectedCategoryId = state.selectedCategoryId ?: categories[selectedCategoryIndex].first
        // Falls back to the first entry's label when the tab index is past the end of the list.
        val categoryLabel = categories.getOrElse(selectedCategoryIndex) { categories[0] }.second

        // Unlike selectedCategoryId, this ignores the tab index and falls back to the first
        // category. The filter field and column header follow this value.
        val effectiveCategoryId = state.selectedCategoryId ?: categories[0].first

        if (effectiveCategoryId in (FREQ_DOT_CATEGORIES + ECOSYSTEM_CATEGORY)) {
            FilterCurrentGroupItems(
                value = state.filterText,
                onValueChange = { onEvent(SpeciesSelectionViewModel.UiEvent.OnFilterTextChange(it)) },
                onClear = { onEvent(SpeciesSelectionViewModel.UiEvent.OnClearFilter) },
            )
        }

        SpeciesListTabRow(
            selectedIndex = selectedCategoryIndex,
            onTabSelected = { selectedCategoryIndex = it },
        )

        if (effectiveCategoryId in FREQ_DOT_CATEGORIES) {
            HorizontalDivider(color = EBirdTheme.baseColors.baseColorDividerColor, thickness = 1.dp)
            ColumnHeader(
                speciesLabel = categoryLabel,
                freqWindow = state.freqWindow,
            )
            HorizontalDivider(color = EBirdTheme.baseColors.baseColorDividerColor, thickness = 1.dp)
        }


        // The spinner only replaces the list for frequency categories. Other categories keep
        // showing their current items while loading.
        val isFilterLoading = selectedCategoryId in FREQ_DOT_CATEGORIES && state.isLoading

        if (isFilterLoading) {
            Box(modifier = Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = EBirdTheme.baseColors.baseColorFocused)
            }
        } else if (state.items.isEmpty() && state.filterText.isNotEmpty()) {
            Box(modifier = Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                Text("No species listed for this view.", color = EBirdTheme.colors.textTertiary, style = EBirdTheme.typography.bodyMedium)
            }
        } else {
            // The gradient-fade query style takes precedence over the category-based row styles.
            if (state.query.isGradientFade) {
                val scrollState = rememberLazyListState()
                LazyColumn(state = scrollState, modifier = Modifier.weight(1f), contentPadding = PaddingValues(bottom = 16.dp)) {
                    // Keys must be unique within items, because LazyColumn rejects duplicate keys.
                    items(state.items, key = { it.id }) { bird ->
                        AlphaSpeciesListItem(
                            item = bird, onPlaySound = { onEvent(SpeciesSelectionViewModel.UiEvent.OnPlaySound(bird.id)) },
                            onClick = { onEvent(SpeciesSelectionViewModel.UiEvent.OnRowClick(bird.id)) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        HorizontalDivider(thickness = 1.dp, color = EBirdTheme.baseColors.baseColorDividerColor, modifier = Modifier.padding(start = 59.dp))
                    }
                }
                val density = LocalDensity.current
                // This shares scrollState with the list above, so the strip follows the list's
                // scroll position.
                AlphabetFadeStrip(items = state.items, scrollState = scrollState, density = density)
            } else if (selectedCategoryId in FREQ_DOT_CATEGORIES) {
                LazyColumn(modifier = Modifier.weight(1f), contentPadding = PaddingValues(bottom = 16.dp)) {
                    items(state.items, key = { it.id }) { bird ->
                        FrequencyContextSpeciesItem(
                            item = bird, onPlaySound = { onEvent(SpeciesSelectionViewModel.UiEvent.OnPlaySound(bird.id)) },
                            onClick = { onEvent(SpeciesSelectionViewModel.UiEvent.OnRowClick(bird.id)) },
                        )
                        HorizontalDivider(thickness = 1.dp, color = EBirdTheme.baseColors.baseColorDividerColor, modifier = Modifier.padding(start = 59.dp))
                    }
                }
            } else {
                LazyColumn(modifier = Modifier.weight(1f), contentPadding = PaddingValues(bottom = 16.dp)) {
                    items(state.items, key = { it.id }) { bird ->
                        val isEcosystem = selectedCategoryId == ECOSYSTEM_CATEGORY
                        SpeciesListItem(
                            item = bird, onPlaySound = { onEvent(SpeciesSelectionViewModel.UiEvent.OnPlaySound(bird.id)) },
                            showNumber = isEcosystem,
                            showChevron = !isEcosystem,
                            showCirclePlay = isEcosystem, freqText = bird.weeklyObservationsLabel,
                            modifier = if (isEcosystem) Modifier.clickable { onEvent(SpeciesSelectionViewModel.UiEvent.OnRowClick(bird.id)) } else Modifier,
                        )
                        // Ecosystem rows are drawn without a divider between them.
                        if (!isEcosystem) {
                            HorizontalDivider(thickness = 1.dp, color = EBirdTheme.baseColors.baseColorDividerColor, modifier = Modifier.padding(start = 59.dp))
                        }
                    }
                }
            }
        }
    }

}
