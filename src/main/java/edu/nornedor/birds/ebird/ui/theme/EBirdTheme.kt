/*
 * Exposes the spacing and base colors supplied by the nearest enclosing theme provider to
 * composables.
 */
package edu.nornedor.birds.ebird.ui.theme

import androidx.compose.runtime.Composable

object EBirdTheme {
    val spacing: AppSpacing
        @Composable get() = LocalAppSpacing.current

    val baseColors: EBirdBaseColors
        @Composable get() = LocalEBirdBaseColors.current
}
