/*
 * Releases a MediaPlayer when playback completes and clears the shared PlaybackState.mediaPlayer
 * reference.
 */
package com.torrato.ddz

import android.media.MediaPlayer

class PlayerCompletionListener(val holder: GameLoader) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mp: MediaPlayer) {
        mp.release()
        PlaybackState.mediaPlayer = null
    }
}
