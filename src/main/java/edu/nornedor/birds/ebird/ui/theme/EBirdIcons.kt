/*
 * Vector icons that the Compose screens draw, named after the app's drawable icons.
 */
package edu.nornedor.birds.ebird.ui.theme

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.ui.graphics.vector.ImageVector

object EBirdIcons {
    /** The 24 dp back arrow of top app bars; mirrored in right-to-left layouts. */
    val IC_ARROW_BACK_24: ImageVector
        get() = Icons.AutoMirrored.Filled.ArrowBack
}
