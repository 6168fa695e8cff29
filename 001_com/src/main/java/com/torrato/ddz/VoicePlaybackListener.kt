package com.torrato.ddz

import android.media.MediaPlayer

/**
 * 语音消息放完：记一笔日志、放开压低的背景音乐、释放播放器，再结束 activeJob，让队列往下走
 * （VoicePlaybackTask kind 4 挂上；出错时走 [PlaybackErrorListener]）。
 */
class VoicePlaybackListener(
    val voiceId: Int,
    val owner: Speaker,
) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mp: MediaPlayer?) {
        Logger.voice("语音 $voiceId 放完了")
        owner.duckBgm = false
        owner.releaseAudio()
        owner.resetJob(owner.activeJob)
    }
}
