/*
 * Plays one audio file with MediaPlayer for the audio-share screens: play, pause, seek and
 * release, with the player's progress published as a PlayerState flow. Position updates run in the
 * caller's scope while playing, so they stop with that scope.
 */
package edu.nornedor.birds.ebird.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import edu.nornedor.birds.android.commons.util.Log
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class AudioPlayerController(
    private val context: Context,
    private val scope: CoroutineScope,
) {
    private val _state = MutableStateFlow(PlayerState())
    val state: StateFlow<PlayerState> = _state.asStateFlow()

    private var player: MediaPlayer? = null
    private var progressJob: Job? = null

    /**
     * Loads [path] and prepares it in the background; the state turns ready with the duration once
     * the player is prepared. An earlier source is released first.
     */
    fun setSource(path: String) {
        releasePlayer()
        _state.value = PlayerState()
        val mediaPlayer = MediaPlayer()
        player = mediaPlayer
        try {
            mediaPlayer.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            mediaPlayer.setOnPreparedListener { mp ->
                if (player !== mp) return@setOnPreparedListener
                _state.value = PlayerState(durationMs = mp.duration.toLong().coerceAtLeast(0L), isReady = true)
            }
            mediaPlayer.setOnCompletionListener { mp ->
                if (player !== mp) return@setOnCompletionListener
                stopProgressUpdates()
                _state.update { it.copy(isPlaying = false, currentPositionMs = it.durationMs) }
            }
            mediaPlayer.setOnErrorListener { mp, what, extra ->
                Log.e("AudioPlayerController: playback error what=$what extra=$extra")
                if (player === mp) {
                    stopProgressUpdates()
                    _state.update { it.copy(isPlaying = false, isReady = false) }
                }
                true
            }
            // A content URI is opened through the resolver; anything else is a file path.
            val uri = if (path.startsWith("content:")) Uri.parse(path) else Uri.fromFile(File(path))
            mediaPlayer.setDataSource(context, uri)
            mediaPlayer.prepareAsync()
        } catch (e: Exception) {
            Log.e("AudioPlayerController: cannot open $path", e)
            releasePlayer()
        }
    }

    /** Starts or resumes playback; from the end of the clip it starts again at the beginning. */
    fun play() {
        val mp = player ?: return
        val current = _state.value
        if (!current.isReady || current.isPlaying) return
        if (current.durationMs > 0 && current.currentPositionMs >= current.durationMs) {
            mp.seekTo(0)
        }
        mp.start()
        _state.update { it.copy(isPlaying = true, currentPositionMs = mp.currentPosition.toLong()) }
        startProgressUpdates()
    }

    fun pause() {
        val mp = player ?: return
        if (!_state.value.isPlaying) return
        mp.pause()
        stopProgressUpdates()
        _state.update { it.copy(isPlaying = false, currentPositionMs = mp.currentPosition.toLong()) }
    }

    /** Moves to [positionMs], kept inside the clip; the state shows the new position at once. */
    fun seekTo(positionMs: Long) {
        val mp = player ?: return
        if (!_state.value.isReady) return
        val duration = _state.value.durationMs
        val target = if (duration > 0) positionMs.coerceIn(0L, duration) else positionMs.coerceAtLeast(0L)
        mp.seekTo(target.toInt())
        _state.update { it.copy(currentPositionMs = target) }
    }

    /** Frees the player; the controller is idle afterwards until a new source is set. */
    fun release() {
        releasePlayer()
        _state.value = PlayerState()
    }

    private fun startProgressUpdates() {
        stopProgressUpdates()
        progressJob = scope.launch {
            while (isActive) {
                val mp = player ?: break
                if (!_state.value.isPlaying) break
                _state.update { it.copy(currentPositionMs = mp.currentPosition.toLong()) }
                delay(PROGRESS_INTERVAL_MS)
            }
        }
    }

    private fun stopProgressUpdates() {
        progressJob?.cancel()
        progressJob = null
    }

    private fun releasePlayer() {
        stopProgressUpdates()
        player?.let { mp ->
            player = null
            try {
                mp.reset()
            } catch (_: IllegalStateException) {
            }
            mp.release()
        }
    }

    private companion object {
        const val PROGRESS_INTERVAL_MS = 50L
    }
}
