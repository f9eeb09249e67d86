/*
 * Defines three button labels as composable Text calls in RowScope, each drawn from a string
 * resource with titleMedium type and the theme's interactive-on-secondary color. Each label is
 * also exposed as a stored composable lambda that only calls it, so it can be passed as button
 * content.
 */
package edu.nornedor.birds.ebird.util

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import edu.nornedor.birds.ebird.R
import edu.nornedor.birds.ebird.ui.theme.EBirdTheme

/**
 * Button content lambdas used by `BatterySaverWarningController`.
 */
object BatterySaverWarningControllerComposables {
    /**
     * Can only be called inside a RowScope, such as a button's content slot; it is the only bold
     * label and the only one without padding.
     */
    @Composable
    inline fun RowScope.Settings() {
        Text(
            text = stringResource(R.string.settings),
            style = MaterialTheme.typography.titleMedium.copy(
                color = EBirdTheme.baseColors.baseColorInteractiveOnSecondaryDefault,
                fontWeight = FontWeight.Bold
            )
        )
    }

    /**
     * Wraps the inline function in a value that can be handed to a parameter of type composable
     * RowScope lambda.
     */
    internal val settingsButtonContent: @Composable RowScope.() -> Unit = {
        Settings()
    }

    @Composable
    inline fun RowScope.NotNow() {
        // Pads only the top, while LearnMore pads both top and bottom by the same theme spacing.
        Text(
            modifier = Modifier.padding(top = EBirdTheme.spacing.space_md_16),
            text = stringResource(R.string.not_now),
            style = MaterialTheme.typography.titleMedium.copy(
                color = EBirdTheme.baseColors.baseColorInteractiveOnSecondaryDefault
            )
        )
    }

    internal val notNowButtonContent: @Composable RowScope.() -> Unit = {
        NotNow()
    }

    @Composable
    inline fun RowScope.LearnMore() {
        Text(
            modifier = Modifier.padding(vertical = EBirdTheme.spacing.space_md_16),
            text = stringResource(R.string.learn_more),
            style = MaterialTheme.typography.titleMedium.copy(
                color = EBirdTheme.baseColors.baseColorInteractiveOnSecondaryDefault
            )
        )
    }

    internal val learnMoreButtonContent: @Composable RowScope.() -> Unit = {
        LearnMore()
    }
}
