/*
 * When a sound finishes, logs its path and hands the MediaPlayer to MediaPlayerPool.releasePlayer.
 */
package com.torrato.ddz

import android.media.MediaPlayer

// ===== 语音表情包 =====

// SoundCompletionListener 放完了的收拾。
internal class SoundCompletionListener(private val path: String) : MediaPlayer.OnCompletionListener {

    override fun onCompletion(mp: MediaPlayer) {
        GameLog.voice("语音表情 | 放完了 $path")
        MediaPlayerPool.releasePlayer(mp)
    }
}
