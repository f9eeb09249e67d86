package edu.nornedor.birds.ebird.activities.audioshare.helpers

import androidx.compose.ui.graphics.Color

/**
 * Named opacity and color constants for the "Share Audio" UI.
 *
 * Opacities are alphas applied on top of a base color, not absolute.
 */
object AudioShareColors {
    // Selection tint opacity: "selected" list-item background versus default.
    val selectionTint = Color(0xFFB3D6EA).copy(alpha = 0.25f)

    // Trim mode dim: white wash at 0.5 opacity over the un-selected regions.
    val trimDimOverlay = Color.White.copy(alpha = 0.5f)

    // Handle chrome: drop-shadow, handle fill and grip color.
    val handleShadow = Color.Black.copy(alpha = 0.18f)
    /**
     * Handle fill and grip are fixed colors and do not follow the theme.
     */
    val handleColor = Color.White
    val handleGripColor = Color.Black

    /**
     * Alphas below are multiplied onto a base color, not used as absolute colors.
     */
    const val PlayButtonBackgroundAlpha = 0.7f
    const val DurationBadgeAlpha = 0.5f
    const val PlaceholderIconAlpha = 0.4f
    const val TimeTickAlpha = 0.3f
}
