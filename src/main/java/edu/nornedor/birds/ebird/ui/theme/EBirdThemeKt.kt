/*
 * Wraps content in the app theme: spacing and base colors are resolved and published as
 * composition locals, and MaterialTheme inside them applies the app's shapes and typography.
 */
@file:JvmName("EBirdThemeKt")

package edu.nornedor.birds.ebird.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider

@Composable
fun EBirdTheme(content: @Composable () -> Unit) {
    val colors = rememberEBirdBaseColors()

    val spacing = rememberAppSpacing()

    CompositionLocalProvider(
        LocalAppSpacing provides spacing,
        LocalEBirdBaseColors provides colors,
    ) {
        MaterialTheme(
            shapes = EBirdShapes,
            typography = EBirdTypography,
            content = content,
        )
    }
}
