/*
 * Turns an audio file path into a spectrogram bitmap by handing it to the shared generator with
 * the application context.
 */
package edu.nornedor.birds.ebird.activities.audioshare.helpers

import android.content.Context
import android.graphics.Bitmap
import dagger.hilt.android.qualifiers.ApplicationContext
import edu.nornedor.birds.ebird.audio.SpectrogramGenerator
import javax.inject.Inject

/** Generates spectrogram bitmaps for audio-share screens. */
class AudioSpectrogramGenerator @Inject constructor(
    @ApplicationContext private val context: Context
) {
    /**
     * Suspends until the bitmap is returned, and any exception from the generator reaches the
     * caller.
     */
    suspend fun generate(audioPath: String): Bitmap = SpectrogramGenerator.generate(context, audioPath)
}
