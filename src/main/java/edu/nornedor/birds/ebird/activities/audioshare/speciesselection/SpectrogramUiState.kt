/*
 * Holds spectrogram display state; the defaults describe loading with no bitmap, no error, a
 * default player state and zero progress.
 */
package edu.nornedor.birds.ebird.activities.audioshare.speciesselection

import android.graphics.Bitmap
import edu.nornedor.birds.ebird.audio.PlayerState

data class SpectrogramUiState(
    val bitmap: Bitmap? = null,
    val isLoading: Boolean = true,
    val error: String? = null,
    val playerState: PlayerState = PlayerState(),
    val progressFraction: Float = 0f
)
