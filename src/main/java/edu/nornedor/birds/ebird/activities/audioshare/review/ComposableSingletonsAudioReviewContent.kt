package edu.nornedor.birds.ebird.activities.audioshare.review

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import edu.nornedor.birds.ebird.R
import edu.nornedor.birds.ebird.activities.audioshare.helpers.AudioShareDimensions
import edu.nornedor.birds.ebird.ui.theme.EBirdTheme

/**
 * Each lambda is a property of this object, so it is built once and the same instance is handed to
 * every caller on every recomposition. None of them takes or captures caller data. Strings, icons,
 * typography and colors are read from resources, MaterialTheme and EBirdTheme when the lambda
 * runs, so they still follow locale and theme changes. Anything that needs per-call values cannot
 * live here and has to be written at the call site. The RowScope receivers fit row-scoped content
 * slots, such as a button's content. closeIcon and removeDialogMessage have no receiver, so they
 * only fit plain composable slots. The annotation silences the function-naming lint checks for
 * this object.
 */
@Suppress("FunctionName", "ktlint:standard:function-naming")
internal object ComposableSingletonsAudioReviewContent {
    /**"Trim" button label, labelLarge with medium weight*/
    val trimLabel: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.audio_review_trim),
            style =
                MaterialTheme.typography.labelLarge.copy(
                    fontWeight = FontWeight.Medium,
                ),
            color = EBirdTheme.baseColors.baseColorTextDefault,
        )
    }

    /**"Remove recording" button label, labelSmall with medium weight in the critical text color*/
    val removeRecordingLabel: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.audio_review_remove_recording),
            style =
                MaterialTheme.typography.labelSmall.copy(
                    fontWeight = FontWeight.Medium,
                ),
            color = EBirdTheme.baseColors.baseColorTextCritical,
        )
    }

    /**Close icon*/
    val closeIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_baseline_close_24px),
            contentDescription = stringResource(R.string.edits_close_button),
            tint = EBirdTheme.baseColors.baseColorIconDefault,
        )
    }

    /**"Shuffle" icon in the button to edit the species*/
    val editSpeciesIcon: @Composable RowScope.() -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_shuffle),
            contentDescription = stringResource(R.string.audio_review_edit_species),
            modifier = Modifier.Companion.size(AudioShareDimensions.smallIconSize),
            tint = EBirdTheme.baseColors.baseColorIconDefault,
        )
    }

    /**Back chevron icon*/
    val backIcon: @Composable RowScope.() -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_chevron_left),
            contentDescription = stringResource(R.string.back),
            modifier = Modifier.Companion.size(EBirdTheme.spacing.space_lg_24),
            tint = EBirdTheme.baseColors.baseColorNeutralDefault,
        )
    }

    /**"Done" button label, labelLarge with medium weight*/
    val doneLabel: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.audio_review_done),
            style =
                MaterialTheme.typography.labelLarge.copy(
                    fontWeight = FontWeight.Medium,
                ),
            color = EBirdTheme.baseColors.baseColorSurfaceDefault,
        )
    }

    /**Message of the remove recording dialog*/
    val removeDialogMessage: @Composable () -> Unit = {
        Text(
            stringResource(R.string.audio_review_remove_message),
            style = MaterialTheme.typography.bodyMedium,
            color = EBirdTheme.baseColors.baseColorTextDefault,
        )
    }

    /**Cancel button label of the remove recording dialog*/
    val removeDialogCancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.audio_review_remove_cancel),
            color = EBirdTheme.baseColors.baseColorPrimaryDefault,
        )
    }

    /**Confirm button label of the remove recording dialog, in the critical color*/
    val removeDialogConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.audio_review_remove_confirm),
            color = EBirdTheme.baseColors.baseColorCriticalDefault,
        )
    }
}
