/*
 * Loads the native audio_engine library on first use of the companion and exposes its resample
 * function to Kotlin.
 */
package edu.nornedor.birds.ebird.audio_engine

class AudioEngine {
    companion object {
        init {
            System.loadLibrary("audio_engine")
        }
        @JvmStatic
        external fun resample(audioData: FloatArray): FloatArray
    }

}
