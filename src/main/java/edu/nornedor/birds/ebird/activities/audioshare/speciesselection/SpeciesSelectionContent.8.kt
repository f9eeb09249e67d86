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
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import edu.nornedor.birds.ebird.R
import edu.nornedor.birds.ebird.activities.audioshare.helpers.AudioShareDimensions
import edu.nornedor.birds.ebird.ui.theme.EBirdTheme

@Composable
private fun SearchSpeciesListItem(
    item: SpeciesSelectionViewModel.SpeciesItem,
    onClick: () -> Unit,
) {
    // The click target covers the whole column, underline included, not just the text row.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The height is fixed to the icon-button touch target so every row is the same height; the
        // end padding keeps the badge off the edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(AudioShareDimensions.iconButtonTouchTarget)
                .padding(end = EBirdTheme.spacing.space_sm_8),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight follows isOnChecklist while colour follows notInChecklist; the two flags are
            // read separately, so both can change the same row.
            val nameStyle = if (item.isOnChecklist) {
                MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold)
            } else {
                MaterialTheme.typography.bodyMedium
            }
            // One line with ellipsis keeps long names from growing the row past its fixed
            // touch-target height.
            Text(
                text = item.speciesName,
                color = if (item.notInChecklist) EBirdTheme.baseColors.baseColorTextWeak else EBirdTheme.baseColors.baseColorTextDefault,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = nameStyle,
            )

            Spacer(Modifier.width(EBirdTheme.spacing.space_xs_4))

            FrequencyIndicator(bin = item.bin, category = item.category)

            // The weighted spacer takes all leftover width, so the review badge stays pinned to
            // the end edge whatever the name's length.
            Spacer(Modifier.weight(1f))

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
