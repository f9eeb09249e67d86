/*
 * Renders the screen for choosing a species for shared audio from a UiState, and reports each user
 * action as a UiEvent through a single onEvent callback. The only local state is a search flag in
 * the top composable, which swaps between a default layout and a search layout. The default layout
 * holds the toolbar, spectrogram player, search field and checklist species; the search layout
 * holds a search toolbar, an optional progress indicator and a lazy results list. One
 * FocusRequester is shared by both layouts, so focusing the default field flips the flag and the
 * search layout then focuses its own field. Query text is never held locally: every keystroke
 * becomes SearchQueryChanged and the fields display state.searchQuery.
 */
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
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.ui.res.stringResource
import edu.nornedor.birds.ebird.R
import edu.nornedor.birds.ebird.activities.audioshare.helpers.AudioShareDimensions
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.material3.AlertDialog

/**
 * Top-level entry point that chooses between the default and search layouts. The spectrogram
 * parameters default to an empty SpectrogramUiState and no-op callbacks, so a caller that omits
 * them gets a player whose controls send nothing anywhere.
 */
@Composable
fun SpeciesSelectionContent(
    uiState: SpeciesSelectionViewModel.UiState,
    onEvent: (SpeciesSelectionViewModel.UiEvent) -> Unit,
    spectrogramState: SpectrogramUiState = SpectrogramUiState(),
    onSpectrogramPlayPause: () -> Unit = {},
    onSpectrogramSeek: (Float) -> Unit = {},
) {
    // Because this uses remember rather than rememberSaveable, the flag survives recomposition
    // only. It starts false again whenever this composable leaves composition and re-enters it.
    var isSearchActive by remember { mutableStateOf(false) }
    // The requester is created once and handed to both layouts. Only one branch below is composed
    // at a time, so it is attached to exactly one text field: the default search field or the
    // search toolbar's field.
    val focusRequester = remember { FocusRequester() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(EBirdTheme.baseColors.baseColorSurfaceDefault),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Switching branches disposes the other layout with all of its remembered state. For
        // example, the default layout's scroll position is lost, so leaving search always returns
        // to the top of the default layout.
        if (isSearchActive) {
            SearchActiveLayout(
                state = uiState,
                onEvent = onEvent,
                focusRequester = focusRequester,
                onCancelSearch = { isSearchActive = false },
            )
        } else {
            // onSearchFocused only sets the flag. It is reached either by the search field gaining
            // focus or by the add button further down.
            DefaultLayout(
                state = uiState,
                onEvent = onEvent,
                focusRequester = focusRequester,
                onSearchFocused = { isSearchActive = true },
                spectrogramState = spectrogramState,
                onSpectrogramPlayPause = onSpectrogramPlayPause,
                onSpectrogramSeek = onSpectrogramSeek,
            )
        }
    }

}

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
    // The toolbar sits outside the scrolling column below, so it stays fixed while the rest of the
    // screen scrolls.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SpeciesToolbar(
            fileName = state.audioFileName,
            metadata = state.audioMetadata,
            onClose = { onEvent(SpeciesSelectionViewModel.UiEvent.Close) },
        )

        // This is a plain scrolling Column, not a LazyColumn, so every checklist species row below
        // is composed at once however long the checklist is.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // State and callbacks pass straight through from SpeciesSelectionContent; this layout
            // adds nothing to them.
            SpectrogramPlayer(
                state = spectrogramState,
                onPlayPause = onSpectrogramPlayPause,
                onSeek = onSpectrogramSeek,
            )
            Spacer(modifier = Modifier.height(EBirdTheme.spacing.space_md_16))

            // The weighted text column takes the width the close button leaves, so long title or
            // subtitle text wraps instead of pushing the button off the row.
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
                // This close button sends Back, not the toolbar's Close, so it goes through the
                // back handling.
                IconButton(
                    onClick = { onEvent(SpeciesSelectionViewModel.UiEvent.Back) },
                ) {
                    Icon(
                        imageVector = Icons.Filled.Close,
                        contentDescription = null,
                    )
                }
            }

            Spacer(modifier = Modifier.height(EBirdTheme.spacing.space_md_16))

            // The field shows state.searchQuery and forwards each edit as an event. Typing here
            // therefore updates the same query the search layout later reads.
            SpeciesSearchField(
                query = state.searchQuery,
                onQueryChanged = {
                    onEvent(SpeciesSelectionViewModel.UiEvent.SearchQueryChanged(it))
                },
                focusRequester = focusRequester,
                onFocusChanged = {
                    if (it) {
                        // Only a gain of focus switches layouts. The handler is also called with
                        // false when focus is lost, and that case must do nothing.
                        onSearchFocused()
                    }
                },
                modifier = Modifier.padding(
                    horizontal = EBirdTheme.spacing.space_lg_24,
                    vertical = 0.dp,
                ),
            )

            Spacer(modifier = Modifier.height(EBirdTheme.spacing.space_md_16))

            // This switches to the search layout without touching the field. Once there, the
            // search layout's LaunchedEffect requests focus and shows the keyboard.
            TextButton(
                onClick = onSearchFocused,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(AudioShareDimensions.iconButtonTouchTarget),
            ) {
                Icon(
                    imageVector = Icons.Filled.Add,
                    contentDescription = null,
                )
            }

            // With an empty checklist neither the header nor any rows are emitted, so the column
            // ends at the add button.
            if (state.checklistSpecies.isNotEmpty()) {
                ChecklistHeader()
                // Each row sends SpeciesSelected carrying the whole item, not just its code.
                state.checklistSpecies.forEach { item ->
                    SpeciesListItem(item) {
                        onEvent(SpeciesSelectionViewModel.UiEvent.SpeciesSelected(item))
                    }
                }
            }
        }
    }
}


/**
 * Search-mode layout. It focuses its field on entry, then shows the search toolbar, a loading
 * indicator while state.isSearchingFullDb is true, and the lazy list built by
 * searchActiveLayoutItems.
 */
@Composable
private fun SearchActiveLayout(
    state: SpeciesSelectionViewModel.UiState,
    onEvent: (SpeciesSelectionViewModel.UiEvent) -> Unit,
    focusRequester: FocusRequester,
    onCancelSearch: () -> Unit
) {
    // The controller can be null, so the keyboard call below is skipped when none is available;
    // focus is still requested.
    val keyboardController = LocalSoftwareKeyboardController.current

    // Auto-focus and show keyboard when entering search mode
    LaunchedEffect(Unit) {
        // LaunchedEffect runs after this composition is applied, so the toolbar's field has
        // already been attached to focusRequester. Keyed on Unit, it runs once per entry, and each
        // return to search mode runs it again because the layout is recreated.
        focusRequester.requestFocus()
        keyboardController?.show()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(EBirdTheme.baseColors.baseColorSurfaceDefault)
    ) {
        // The arguments are positional: query, onQueryChanged, onBack, onClear and focusRequester.
        // Back and clear both empty the query, but only back also leaves search mode.
        SearchToolbar(
            state.searchQuery,
            { onEvent(SpeciesSelectionViewModel.UiEvent.SearchQueryChanged(it)) },
            {
                // Clear search query and exit search mode
                onEvent(SpeciesSelectionViewModel.UiEvent.SearchQueryChanged(""))
                // The query is cleared before the flag flips, so the default layout's field is
                // asked to show an empty query rather than the old search text.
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
            // The indicator sits above the list and pushes it down while shown. It depends only on
            // isSearchingFullDb, not on whether the query is blank.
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
            // Here isSearchActive means a non-blank query, not the screen's search flag. With a
            // query of two spaces, the list shows the don't-know row and the checklist instead of
            // search results.
            searchActiveLayoutItems(
                isSearchActive = hasQuery,
                state = state,
                onEvent = onEvent
            )
        }
    }
}

// List content of the search-active layout: search results plus the entire-database row while
// searching, otherwise the "don't know" row followed by the checklist species.
@OptIn(ExperimentalFoundationApi::class)
private fun LazyListScope.searchActiveLayoutItems(
    isSearchActive: Boolean,
    state: SpeciesSelectionViewModel.UiState,
    onEvent: (SpeciesSelectionViewModel.UiEvent) -> Unit,
) {
    // The two branches never exist together, so result keys and checklist keys are never in the
    // list at the same time and cannot collide with each other.
    if (isSearchActive) {
        // Keys must be unique within the lazy list, because Compose throws on a duplicate key, so
        // each speciesCode may appear only once in searchResults.
        items(
            items = state.searchResults,
            key = { it.speciesCode },
            contentType = { null },
            itemContent = { species ->
                SearchSpeciesListItem(
                    item = species,
                    onClick = {
                        onEvent.invoke(
                            SpeciesSelectionViewModel.UiEvent.SpeciesSelected(
                                species
                            )
                        )
                    }
                )
            },
        )

        // This row follows the results whenever the flag is set, including when searchResults is
        // empty, so it can be the only row in the list.
        if (state.showSearchEntireDbRow) {
            item {
                SearchEntireDbRow {
                    onEvent(SpeciesSelectionViewModel.UiEvent.SearchEntireDatabase)
                }
            }
        }
    } else {
        // clickable comes before padding, so the touch area includes the vertical padding and not
        // only the text.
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

        // The divider and checklist rows appear only for a non-empty checklist. With an empty one,
        // the list holds just the don't-know row.
        if (state.checklistSpecies.isEmpty().not()) {
            item {
                HorizontalDivider(
                    modifier = Modifier.padding(vertical = EBirdTheme.spacing.space_sm_8),
                    thickness = 1.dp,
                    color = EBirdTheme.baseColors.baseColorOutlineHint
                )
            }

            // The same uniqueness rule on speciesCode keys applies to checklist rows. A null
            // contentType puts every row in one reuse group.
            items(
                items = state.checklistSpecies,
                key = { it.speciesCode },
                contentType = { null },
                itemContent = { species ->
                    SearchSpeciesListItem(
                        item = species,
                        onClick = {
                            onEvent.invoke(
                                SpeciesSelectionViewModel.UiEvent.SpeciesSelected(
                                    species
                                )
                            )
                        }
                    )
                },
            )
        }
    }
}

/**
 * Close button at the start, with the file name and optional metadata centred over the full width.
 * The centred column is padded on both sides by the touch-target width, so the text never runs
 * under the button.
 */
@Composable
private fun SpeciesToolbar(
    fileName: String,
    metadata: String,
    onClose: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(modifier = Modifier.height(EBirdTheme.spacing.space_xs_4))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = EBirdTheme.spacing.space_md_12, vertical = 0.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Left: X close button
            IconButton(
                onClick = onClose,
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .clip(RoundedCornerShape(50))
                    .size(AudioShareDimensions.iconButtonTouchTarget)
            ) {
                // Icons.Filled.Close inside a button clipped with RoundedCornerShape(50), which
                // rounds each corner by 50 percent of the size and gives a circular touch ripple.
                Icon(
                    imageVector = Icons.Filled.Close,
                    contentDescription = stringResource(R.string.close),
                )
            }

            // Center: filename + species info
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(horizontal = AudioShareDimensions.iconButtonTouchTarget, vertical = 0.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // A long file name is cut to one line with an ellipsis, so the toolbar height does
                // not grow with it.
                Text(
                    text = fileName,
                    style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold),
                    color = EBirdTheme.baseColors.baseColorTextDefault,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // When metadata is empty, only the file name line is drawn and the toolbar is one
                // text line shorter.
                if (metadata.isNotEmpty()) {
                    Text(
                        text = metadata,
                        style = MaterialTheme.typography.bodySmall,
                        color = EBirdTheme.baseColors.baseColorTextWeak,
                        maxLines = 1,
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(EBirdTheme.spacing.space_sm_8))
    }
}

/**
 * A fixed-height box the size of the spectrogram, with a speaker icon drawn at 40 percent alpha of
 * the default icon colour.
 */
@Composable
private fun AudioPlayerPlaceholder() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(AudioShareDimensions.spectrogramHeight)
            .background(EBirdTheme.baseColors.baseColorSurfaceContainerHint),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            painter = painterResource(id = R.drawable.ic_volume_up),
            contentDescription = null,
            modifier = Modifier.size(EBirdTheme.spacing.space_xl_64),
            tint = EBirdTheme.baseColors.baseColorIconDefault.copy(alpha = 0.4f)
        )
    }
}

/**
 * Stateless search pill: it shows query and reports edits and focus changes upward. A hint is
 * drawn under the text field while the query is empty.
 */
@Composable
private fun SpeciesSearchField(
    query: String,
    onQueryChanged: (String) -> Unit,
    focusRequester: FocusRequester,
    onFocusChanged: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    // The handler is rebuilt only when onFocusChanged changes, so repeated recompositions with the
    // same callback pass the same function instance to the modifier.
    val onFocusHandler = remember(onFocusChanged) {
        fun(focusState: FocusState) { onFocusChanged(focusState.isFocused) }
    }
    // The caller's modifier is applied first, so its padding sits outside the clipped, filled
    // pill. The inner horizontal padding comes after background, which keeps the icon and text off
    // the rounded edge.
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
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.TopStart
        ) {
            // Hint shown behind the field while the query is empty
            if (query.isEmpty()) {
                // The Box stacks its children, so this hint lies under the BasicTextField at the
                // top-start corner. It disappears as soon as the first character is typed.
                Text(
                    text = stringResource(R.string.species_selection_search_hint),
                    style = MaterialTheme.typography.bodyLarge.copy(
                        color = EBirdTheme.baseColors.baseColorTextHint
                    )
                )
            }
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

/**
 * Search-mode toolbar with a back button, a text field bound to the shared focusRequester, and a
 * clear button. Unlike SpeciesSearchField, this field reports no focus changes.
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

        Box(modifier = Modifier.weight(1f)) {
            // Placeholder hint drawn under the field while nothing has been typed
            if (query.isEmpty()) {
                Text(
                    text = stringResource(id = edu.nornedor.birds.ebird.R.string.species_selection_search_hint),
                    color = EBirdTheme.baseColors.baseColorTextHint,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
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

        // The clear button uses isNotEmpty while the list uses isNotBlank. With a query of one
        // space the clear button shows, but the list still shows the don't-know and checklist
        // rows.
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

/**
 * Kotlin's String.uppercase() uses locale-invariant rules, so the header is upper-cased the same
 * way whatever the device language.
 */
@Composable
private fun SearchChecklistHeader() {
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

/**
 * Search-list row. The species name takes the leftover width, followed by the frequency icon, an
 * optional review badge and a full-width underline.
 */
@Composable
internal fun SearchSpeciesListItem(
    item: SpeciesSelectionViewModel.SpeciesItem,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(AudioShareDimensions.iconButtonTouchTarget)
                .padding(end = EBirdTheme.spacing.space_sm_8),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // isOnChecklist only chooses bold or regular weight, and notInChecklist only chooses
            // weak or default colour. The code reads the two flags independently, so an item with
            // isOnChecklist true and notInChecklist false is bold in the default colour.
            val nameStyle = if (item.isOnChecklist) {
                MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold)
            } else {
                MaterialTheme.typography.bodyMedium
            }
            Text(
                text = item.speciesName,
                modifier = Modifier.weight(1f),
                color = if (item.notInChecklist) EBirdTheme.baseColors.baseColorTextWeak else EBirdTheme.baseColors.baseColorTextDefault,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = nameStyle,
            )

            Spacer(Modifier.width(EBirdTheme.spacing.space_xs_4))

            // The indicator may draw nothing, in which case the badge directly follows the spacer.
            FrequencyIndicator(bin = item.bin, category = item.category)

            // The weighted name takes all leftover width, so the review badge stays pinned to
            // the end edge whatever the name's length.
            if (item.rare) {
                ReviewBadge()
            }
        }

        // Row underline
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(AudioShareDimensions.dividerHeight)
                .background(EBirdTheme.baseColors.baseColorOutlineHint),
        )
    }
}

/**
 * Header shown above the checklist rows in the default layout, padded to line up with those rows.
 */
@Composable
private fun ChecklistHeader() {
    Text(
        text = stringResource(R.string.species_selection_on_checklist_header),
        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
        color = EBirdTheme.baseColors.baseColorTextDefault,
        modifier = Modifier.padding(
            start = EBirdTheme.spacing.space_lg_24,
            end = EBirdTheme.spacing.space_lg_24,
            top = EBirdTheme.spacing.space_md_16,
            bottom = EBirdTheme.spacing.space_sm_8,
        ),
    )
}

/**
 * FrequencyIndicator checks membership with an exact, case-sensitive string match. Any category
 * string not in this set gets no frequency icon, whatever its bin.
 */
private val FREQ_DOT_CATEGORIES: Set<String> = setOf(
    "species", "issf", "form", "intergrade", "domestic",
)

/**
 * Checklist row for the default layout. The row pads itself horizontally because the scrolling
 * column it sits in has no padding of its own, unlike the search list.
 */
@Composable
private fun SpeciesListItem(
    item: SpeciesSelectionViewModel.SpeciesItem,
    onClick: () -> Unit,
) {
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick),
    ) {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(
                        horizontal = EBirdTheme.spacing.space_lg_24,
                        vertical = EBirdTheme.spacing.space_md_12,
                    ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = item.speciesName,
                color = EBirdTheme.baseColors.baseColorTextDefault,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(modifier = Modifier.width(EBirdTheme.spacing.space_xs_4))
            // The indicator sits right after the name, while the weighted spacer pushes any review
            // badge to the end edge.
            FrequencyIndicator(bin = item.bin, category = item.category)
            // Pushes the review badge to the end of the row
            Spacer(modifier = Modifier.weight(1f))
            if (item.rare) {
                ReviewBadge()
            }
        }

        // The underline is inset by the same horizontal padding as the row content, rather than
        // spanning the full width.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = EBirdTheme.spacing.space_lg_24)
                    .height(AudioShareDimensions.dividerHeight)
                    .background(EBirdTheme.baseColors.baseColorOutlineHint),
        )
    }
}

/**
 * Frequency indicator:
 *
 * - bin > 1 -> rare icon
 * - bin == 1 -> uncommon icon
 * - otherwise -> no icon
 * - Categories not in FREQ_DOT_CATEGORIES -> always no icon
 */
@Composable
private fun FrequencyIndicator(
    bin: Int,
    category: String,
) {
    // For category "form" with bin 0 nothing is drawn, while the same category with bin 5 draws
    // the rare icon. An unlisted category returns here before bin is looked at.
    if (category !in FREQ_DOT_CATEGORIES) return
    when {
        // Color.Unspecified as tint keeps the drawable's own colours instead of tinting the icon
        // with one colour.
        bin > 1 ->
            Icon(
                painter = painterResource(R.drawable.ic_freq_rare),
                contentDescription = null,
                modifier = Modifier.size(EBirdTheme.spacing.space_md_16),
                tint = Color.Unspecified,
            )

        bin == 1 ->
            Icon(
                painter = painterResource(R.drawable.ic_freq_uncommon),
                contentDescription = null,
                modifier = Modifier.size(EBirdTheme.spacing.space_md_16),
                tint = Color.Unspecified,
            )
        // otherwise: no icon
    }
}

@Composable
private fun ReviewBadge() {
    // Drawn with its own colours and no content description, so screen readers skip it.
    Icon(
        painter = painterResource(R.drawable.ic_review_fill),
        contentDescription = null,
        modifier = Modifier.size(EBirdTheme.spacing.space_lg_24),
        tint = Color.Unspecified,
    )
}

/**
 * Centred row for SearchEntireDatabase. clickable precedes padding, so the whole padded row
 * responds to taps.
 */
@Composable
private fun SearchEntireDbRow(onClick: () -> Unit) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(
                    horizontal = EBirdTheme.spacing.space_lg_24,
                    vertical = EBirdTheme.spacing.space_md_16,
                ),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(R.string.species_selection_search_entire_db),
            color = EBirdTheme.baseColors.baseColorPrimaryDefault,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Stateless confirmation dialog. onDismiss serves both for outside taps or back presses and for
 * the cancel button, so the caller cannot tell those two apart.
 */
@Composable
fun SearchEntireDbConfirmationDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(stringResource(R.string.audio_add_species_search_entire_db))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.audio_add_species_cancel))
            }
        },
        title = {
            Text(stringResource(R.string.audio_add_species_search_entire_db_title))
        },
        text = {
            Text(stringResource(R.string.audio_add_species_search_entire_db_message))
        }
    )
}

/**
 * Same structure as the full-database dialog: confirm goes to onConfirm, while cancel and any
 * dismiss request both go to onDismiss.
 */
@Composable
fun RareBirdAlertDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(stringResource(R.string.continue_button))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.cancel))
            }
        },
        title = {
            Text(stringResource(R.string.rare_bird_alert_title))
        },
        text = {
            Text(stringResource(R.string.rare_bird_alert_message))
        }
    )
}

