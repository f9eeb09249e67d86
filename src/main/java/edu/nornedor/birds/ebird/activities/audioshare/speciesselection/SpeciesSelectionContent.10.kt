package edu.nornedor.birds.ebird.activities.audioshare.speciesselection

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import edu.nornedor.birds.ebird.R
import edu.nornedor.birds.ebird.ui.theme.EBirdTheme

@Composable
fun SearchEntireDbConfirmationDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // Back press and outside taps go to onDismiss, like Cancel. The dialog never hides itself, so
    // the caller must stop composing it in both callbacks.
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

@Composable
fun RareBirdAlertDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // Same dismissal rule as the search dialog. Only Continue reaches onConfirm, and any other way
    // out counts as a cancel.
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

/**
 * Null searchText and searchMatchCount mean no search is active. The callbacks are empty and
 * SpectrogramUiState is default, so the preview does nothing when used.
 */
@Preview(showBackground = true)
@Composable
private fun SpeciesSelectionContentPreview() {
    EBirdTheme {
        SpeciesSelectionContent(
            SpeciesSelectionViewModel.UiState(
                species = listOf(),
                totalSpeciesCount = 42,
                speciesToBeAdded = mutableListOf(),
                isLoading = true,
                searchText = null,
                searchMatchCount = null,
                showSelectedSpecies = false,
                showSearchEntireDbResultsConfirmation = false
            ),
            {},
            SpectrogramUiState(),
            {},
            {}
        )
    }
}

/**
 * Of three species, two match "armadillo" and one of those two is already in speciesToBeAdded.
 * This shows matched and selected items together.
 */
@Preview(showBackground = true)
@Composable
private fun SpeciesSelectionSearchResultsPreview() {
    EBirdTheme {
        SpeciesSelectionContent(
            SpeciesSelectionViewModel.UiState(
                species = listOf(
                    SpeciesSelectionViewModel.SpeciesItem("1", "3-banded armadillo", null),
                    SpeciesSelectionViewModel.SpeciesItem("2", "18-banded armadillo", null),
                    SpeciesSelectionViewModel.SpeciesItem("3", "American beaver", null)
                ),
                totalSpeciesCount = 3,
                speciesToBeAdded = mutableListOf(
                    SpeciesSelectionViewModel.SpeciesItem("2", "18-banded armadillo", null)
                ),
                isLoading = false,
                searchText = "armadillo",
                searchMatchCount = 2,
                showSelectedSpecies = false,
                showSearchEntireDbResultsConfirmation = false
            ),
            {},
            SpectrogramUiState(),
            {},
            {}
        )
    }
}

/**
 * This is a search with zero matches and showSearchEntireDbResultsConfirmation set. It is the
 * state in which the whole-database prompt is flagged.
 */
@Preview(showBackground = true)
@Composable
private fun SpeciesSelectionEmptySearchPreview() {
    EBirdTheme {
        SpeciesSelectionContent(
            SpeciesSelectionViewModel.UiState(
                species = listOf(),
                totalSpeciesCount = 42,
                speciesToBeAdded = mutableListOf(),
                isLoading = false,
                searchText = "turdus",
                searchMatchCount = 0,
                showSelectedSpecies = false,
                showSearchEntireDbResultsConfirmation = true
            ),
            {},
            SpectrogramUiState(),
            {},
            {}
        )
    }
}

/**
 * This is loading with showSelectedSpecies on and totalSpeciesCount at 0, before any count is
 * known.
 */
@Preview(showBackground = true)
@Composable
private fun SpeciesSelectionLoadingPreview() {
    EBirdTheme {
        SpeciesSelectionContent(
            SpeciesSelectionViewModel.UiState(
                species = listOf(),
                totalSpeciesCount = 0,
                speciesToBeAdded = mutableListOf(),
                isLoading = true,
                searchText = null,
                searchMatchCount = null,
                showSelectedSpecies = true,
                showSearchEntireDbResultsConfirmation = false
            ),
            {},
            SpectrogramUiState(),
            {},
            {}
        )
    }
}
