/*
 * Immutable playback snapshot whose defaults describe a stopped, unready player at zero
 * milliseconds.
 */
package edu.nornedor.birds.ebird.audio

data class PlayerState(
    val isPlaying: Boolean = false,
    val currentPositionMs: Long = 0L,
    val durationMs: Long = 0L,
    val isReady: Boolean = false
)
