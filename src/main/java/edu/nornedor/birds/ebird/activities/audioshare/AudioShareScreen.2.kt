package edu.nornedor.birds.ebird.activities.audioshare

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import edu.nornedor.birds.ebird.R
import edu.nornedor.birds.ebird.ui.theme.EBirdTheme

/**
 * Okay label tinted with the primary color instead of drawn on a primary fill, which suits a
 * text-style button.
 */
private val okayButtonContent:@Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.okay),
        color = EBirdTheme.baseColors.baseColorPrimaryDefault)
}


/**
 * Learn-more label in the default text color, so it reads as less prominent than the okay action.
 */
private val learnMoreContent:@Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.learn_more),
        color = EBirdTheme.baseColors.baseColorTextDefault)
}
