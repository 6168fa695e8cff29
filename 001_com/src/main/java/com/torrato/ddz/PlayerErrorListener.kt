/*
 * Two MediaPlayer error listeners. The first logs the failing path and hands the player back to
 * MediaPlayerPool. The second releases the player itself, clears PlaybackState.mediaPlayer and
 * runs the onErr callback.
 */
package com.torrato.ddz

import android.media.MediaPlayer

/** 语音表情播放出错时记日志并释放播放器。 */
class PlayerErrorListener(
    private val path: String,
) : MediaPlayer.OnErrorListener {
    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        Logger.error("语音表情 | 播放出错 what=${what} extra=${extra}（${path}）")
        MediaPlayerPool.releasePlayer(mp!!)
        // Returning true marks the error as handled, so MediaPlayer does not go on to call its
        // completion listener.
        return true
    }
}

/** 播放出错时释放播放器、清掉当前播放器并回调 onErr。 */
class ReleasingErrorListener(
    playback: PreviewPlayer,
    private val onErr: () -> Unit,
) : MediaPlayer.OnErrorListener {
    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        mp.release()
        // This is cleared unconditionally, whichever player raised the error.
        PlaybackState.mediaPlayer = null
        onErr()
        return true
    }
}
