/*
 * Icon constants for the Compose screens, named after the icon and its size in dp.
 */
package edu.nornedor.birds.ebird.ui.theme

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.ui.graphics.vector.ImageVector

object EBirdIcons {
    // Auto-mirrored, so the arrow points the other way in right-to-left layouts.
    val IC_ARROW_BACK_24: ImageVector = Icons.AutoMirrored.Filled.ArrowBack
}
