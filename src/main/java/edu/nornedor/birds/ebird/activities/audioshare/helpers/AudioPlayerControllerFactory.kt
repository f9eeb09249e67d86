/*
 * Builds AudioPlayerController instances from the injected application context and a scope
 * supplied on each call.
 */
package edu.nornedor.birds.ebird.activities.audioshare.helpers

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import edu.nornedor.birds.ebird.audio.AudioPlayerController
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope

/**
 * Factory for [AudioPlayerController] instances bound to the caller's [CoroutineScope].
 */
class AudioPlayerControllerFactory @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /**
     * Each call returns a new controller tied to the given scope.
     */
    fun create(scope: CoroutineScope): AudioPlayerController = AudioPlayerController(context, scope)
}
