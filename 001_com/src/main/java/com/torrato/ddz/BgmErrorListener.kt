package com.torrato.ddz

import android.media.MediaPlayer
import app.audio.AndroidMediaPlayer

/** Logs background music player errors and runs the owner's callback to fetch the track again. */
class BgmErrorListener(val owner: AndroidMediaPlayer) : MediaPlayer.OnErrorListener {
    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        val resetTask = owner.completionCallback
        Logger.error("背景音乐 | 播放器出错 what=$what extra=$extra，松开重取")
        resetTask?.invoke()
        // Returning true marks the error as handled, so MediaPlayer does not also call its
        // OnCompletionListener.
        return true
    }
}
