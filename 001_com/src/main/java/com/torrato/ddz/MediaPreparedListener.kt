/*
 * Calls onReady once q is prepared, first detaching this listener from q and ignoring any failure
 * there.
 */
package com.torrato.ddz

import android.media.MediaPlayer
import app.audio.AndroidMediaPlayer

class MediaPreparedListener(private val owner: AndroidMediaPlayer, private val onReady: () -> Unit, private val q: MediaPlayer) : MediaPlayer.OnPreparedListener {
     override fun onPrepared(mp: MediaPlayer) {
        runCatching { q.setOnPreparedListener(null) }
        onReady()
    }
}
