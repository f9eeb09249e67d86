/*
 * Supplies the small composable pieces of the species selection screen, plus sample screens built
 * from fixed data. Each icon or label reads a string resource and takes its color from EBirdTheme
 * base colors, so text and tint follow the theme and the device language. The RowScope and
 * LazyItemScope receivers mean those labels can only be called inside a row or a lazy list item
 * lambda. Nothing here keeps state. Each sample passes a hand-built UiState and an empty lambda to
 * SpeciesSelectionContent.
 */
package edu.nornedor.birds.ebird.activities.audioshare.speciesselection

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign

import edu.nornedor.birds.ebird.R
import edu.nornedor.birds.ebird.ui.theme.EBirdTheme

/**
 * The content description comes from R.string.help, which gives accessibility services a spoken
 * label. The explicit tint replaces Material3's default of the local content color.
 */
@Composable
public fun HelpIcon() {
  Icon(painter = painterResource(id = R.drawable.ic_info), contentDescription = stringResource(id =
      R.string.help), tint = EBirdTheme.baseColors.baseColorIconDefault)
}

/**
 * TextAlign.Center works within the Text's own width, so it is seen when the label wraps to more
 * than one line.
 */
@Composable
public fun RowScope.DontKnowButtonText() {
  Text(text = stringResource(id = R.string.species_selection_dont_know), color =
      EBirdTheme.baseColors.baseColorTextDefault, textAlign = TextAlign.Center, style =
      MaterialTheme.typography.bodyMedium)
}

/**
 * Only forwards to SearchChecklistHeader, which lets the header be emitted from a lazy list item
 * lambda.
 */
@Composable
public fun LazyItemScope.SearchChecklistHeaderItem() {
  SearchChecklistHeader()
}

/**
 * Draws the same back-arrow drawable as BackIcon. Only the content description differs, so a
 * screen reader says close here instead of back.
 */
@Composable
public fun CloseIcon() {
  Icon(painter = painterResource(id = R.drawable.ic_baseline_arrow_back_24px), contentDescription =
      stringResource(id = R.string.edits_close_button), tint =
      EBirdTheme.baseColors.baseColorIconDefault)
}

@Composable
public fun BackIcon() {
  Icon(painter = painterResource(id = R.drawable.ic_baseline_arrow_back_24px), contentDescription =
      stringResource(id = R.string.back), tint = EBirdTheme.baseColors.baseColorIconDefault)
}

@Composable
public fun ClearIcon() {
  Icon(painter = painterResource(id = R.drawable.ic_baseline_close_24px), contentDescription =
      stringResource(id = R.string.clear), tint = EBirdTheme.baseColors.baseColorIconDefault)
}

/**
 * Titles use headlineSmall, while the body texts below use bodyMedium.
 */
@Composable
public fun WarningTitle() {
  Text(text = stringResource(id = R.string.warning), color =
      EBirdTheme.baseColors.baseColorTextDefault, style = MaterialTheme.typography.headlineSmall)
}

@Composable
public fun FullSearchWarningText() {
  Text(text = stringResource(id = R.string.full_search_warning_text), color =
      EBirdTheme.baseColors.baseColorTextDefault, style = MaterialTheme.typography.bodyMedium)
}

/**
 * Search and OK labels use the primary color, while the cancel labels use the default text color,
 * which sets the confirming choice apart.
 */
@Composable
public fun RowScope.SearchButtonText() {
  Text(text = stringResource(id = R.string.search), color =
      EBirdTheme.baseColors.baseColorPrimaryDefault)
}

@Composable
public fun RowScope.CancelButtonText() {
  Text(text = stringResource(id = R.string.cancel), color =
      EBirdTheme.baseColors.baseColorTextDefault)
}

@Composable
public fun RareBirdAlertTitle() {
  Text(text = stringResource(id = R.string.rare_bird_alert), color =
      EBirdTheme.baseColors.baseColorTextDefault, style = MaterialTheme.typography.headlineSmall)
}

@Composable
public fun RareBirdMessageText() {
  Text(text = stringResource(id = R.string.rare_bird_message), color =
      EBirdTheme.baseColors.baseColorTextDefault, style = MaterialTheme.typography.bodyMedium)
}

@Composable
public fun RowScope.OkButtonText() {
  Text(text = stringResource(id = R.string.ok), color =
      EBirdTheme.baseColors.baseColorPrimaryDefault)
}

@Composable
public fun RowScope.DismissCancelButtonText() {
  Text(text = stringResource(id = R.string.cancel), color =
      EBirdTheme.baseColors.baseColorTextDefault)
}

// Previews ignore UI events
@Composable
public fun SpeciesSelectionPreview() {
  // No search query is set, so this sample shows checklistSpecies. Its items vary isOnChecklist,
  // rarityLevel and isRare, so each combination is drawn.
  SpeciesSelectionContent(SpeciesSelectionViewModel.UiState(fileName = "recording_2026-05-29.m4a",
      fileDetails = "3:42 \u00b7 4.2 MB", checklistSpecies = listOf(
      SpeciesSelectionViewModel.SpeciesItem(speciesCode = "norcar", commonName = "Northern Cardinal",
          isOnChecklist = true),
      SpeciesSelectionViewModel.SpeciesItem(speciesCode = "amerob", commonName = "American Robin",
          isOnChecklist = true),
      SpeciesSelectionViewModel.SpeciesItem(speciesCode = "blujay", commonName = "Blue Jay"),
      SpeciesSelectionViewModel.SpeciesItem(speciesCode = "canwre", commonName = "Canyon Wren",
          rarityLevel = 1),
      SpeciesSelectionViewModel.SpeciesItem(speciesCode = "grcago",
          commonName = "Graylag x Canada Goose (hybrid)", rarityLevel = 2, isRare = true))), {})
}

@Composable
public fun SpeciesSelectionRobinPreview() {
  // Sets a query with full search on and gives one result isSelected, so a search list with a
  // selected row is drawn.
  SpeciesSelectionContent(SpeciesSelectionViewModel.UiState(fileName = "recording_2026-05-29.m4a",
      fileDetails = "3:42 \u00b7 4.2 MB", searchQuery = "robin", searchResults = listOf(
      SpeciesSelectionViewModel.SpeciesItem(speciesCode = "amerob", commonName = "American Robin",
          isOnChecklist = true),
      SpeciesSelectionViewModel.SpeciesItem(speciesCode = "eurro1", commonName = "European Robin",
          rarityLevel = 1),
      SpeciesSelectionViewModel.SpeciesItem(speciesCode = "clarob1", commonName = "Clay-colored Robin",
          isSelected = true, rarityLevel = 2, isRare = true)), isFullSearch = true), {})
}

@Composable
public fun SpeciesSelectionEmptyPreview() {
  // Full search is on but searchResults is empty, which shows what the content draws when a query
  // matches nothing.
  SpeciesSelectionContent(SpeciesSelectionViewModel.UiState(fileName = "bird_song.wav",
      fileDetails = "1:15 \u00b7 12.8 MB", searchQuery = "xyzabc", searchResults = emptyList(),
      isFullSearch = true), {})
}

@Composable
public fun SpeciesSelectionWarblerPreview() {
  // Full search is off while showFullSearchWarning is true, so the screen is drawn with the
  // warning flag raised above a single limited result.
  SpeciesSelectionContent(SpeciesSelectionViewModel.UiState(fileName = "recording_2026-05-29.m4a",
      fileDetails = "3:42 \u00b7 4.2 MB", searchQuery = "warbler", searchResults = listOf(
      SpeciesSelectionViewModel.SpeciesItem(speciesCode = "yelwar", commonName = "Yellow Warbler")),
      isFullSearch = false, showFullSearchWarning = true), {})
}
