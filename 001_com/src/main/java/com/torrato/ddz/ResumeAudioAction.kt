/*
 * Finishes a deferred music resume, but only if the session, song id and current track still match
 * the captured generation. It then seeks, zeroes both channels, starts the player if the playlist
 * is playing and hands it on. Otherwise it releases the player.
 */
package com.torrato.ddz

import android.os.SystemClock

class ResumeAudioAction(
    private val session: AudioRecorder,
    private val generation: Int,
    private val startedAt: Long,
    private val offsetMs: Int,
    private val player: AudioRecorder,
    private val volume: Float,
    private val streamId: String
) : () -> Unit {

    override fun invoke() {
        if (BackgroundMusicPlayer.currentPlayer === session
            && BackgroundMusicPlayer.lastSongId == generation
            && BackgroundMusicPlayer.playlist.currentTrack()?.id == generation
        ) {
            val elapsed = (SystemClock.elapsedRealtime() - startedAt).toInt()
            // For example, an offset of 1000 ms plus 2500 ms elapsed seeks to 3500; a negative sum
            // clamps to 0.
            val newPos = (offsetMs + elapsed).coerceAtLeast(0)
            runCatching { player.seekTo(newPos) }
            player.setStereoVolume(0f, 0f)
            if (BackgroundMusicPlayer.playlist.playing) {
                runCatching { player.start() }
            }
            BackgroundMusicPlayer.onPlayerReady(player, session, generation, volume, streamId, 0)
        } else {
            runCatching { player.release() }
            BackgroundMusicPlayer.resumePending = false
        }
    }
}
