package com.torrato.ddz

import android.media.MediaPlayer

/**
 * 语音播放报错时的兜底动作：记一笔日志、把 ducking 的 `duckBgm` 摘了、释放音频资源，
 * 再按当前的 activeJob 收尾。
 *
 * [onError] 返回 true，表示这里已经处理了错误，不会再触发 OnCompletionListener。
 */
class PlaybackErrorListener(
    val voiceId: Int,
    val owner: Speaker,
) : MediaPlayer.OnErrorListener {
    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        // what and extra are not checked. Every error gets the same cleanup and is reported as
        // handled.
        Logger.voice("语音 $voiceId 播放出错")
        owner.duckBgm = false
        owner.releaseAudio()
        owner.resetJob(owner.activeJob)

        return true
    }
}
