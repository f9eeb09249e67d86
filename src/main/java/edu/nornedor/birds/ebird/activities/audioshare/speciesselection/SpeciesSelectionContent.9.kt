package edu.nornedor.birds.ebird.activities.audioshare.speciesselection

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import edu.nornedor.birds.ebird.R
import edu.nornedor.birds.ebird.activities.audioshare.helpers.AudioShareDimensions
import edu.nornedor.birds.ebird.ui.theme.EBirdTheme

/**
 * Only these exact, case-sensitive category strings can show a frequency icon.
 */
private val FREQ_DOT_CATEGORIES: Set<String> = setOf(
    "species", "issf", "form", "intergrade", "domestic",
)

@Composable
private fun SpeciesListItem(
    item: SpeciesSelectionViewModel.SpeciesItem,
    onClick: () -> Unit,
) {
    // The click modifier sits on the Column, so the divider row below is also part of the tap
    // target.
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
            FrequencyIndicator(bin = item.bin, category = item.category)
            // Pushes the review badge to the end of the row
            Spacer(modifier = Modifier.weight(1f))
            // The review badge depends only on the rare flag, not on the bin, so an item can show
            // both icons or just one.
            if (item.rare) {
                ReviewBadge()
            }
        }

        // The divider is inset by the same horizontal padding as the row, so it does not run edge
        // to edge.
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
    // The category check comes before any bin check, so an item whose category is not in the set
    // never shows an icon, whatever its bin.
    if (category !in FREQ_DOT_CATEGORIES) return
    when {
        // Branch order matters: bin > 1 must be tested before bin == 1. A bin of zero or below
        // matches neither branch and draws nothing.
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
    // Color.Unspecified keeps the drawable's own colours instead of applying the content colour.
    // The null description leaves the icon out of accessibility services.
    Icon(
        painter = painterResource(R.drawable.ic_review_fill),
        contentDescription = null,
        modifier = Modifier.size(EBirdTheme.spacing.space_lg_24),
        tint = Color.Unspecified,
    )
}

@Composable
private fun SearchEntireDbRow(onClick: () -> Unit) {
    // The click modifier comes before the padding, so the padded area is tappable too.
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
