/*
 * Synthesizes one text to PCM, either through EmbeddedTts with the default voice or through the
 * given TextToSpeech engine with a 5000 ms argument. Any non-null result is cached under cacheKey.
 * The text is then removed from owner.activeSessions and a ManagerTask is posted on the main
 * handler after 350 ms.
 */
package com.torrato.ddz

import android.speech.tts.TextToSpeech

/**
 * 后台合成任务:合成一段文本并写入合成缓存,结束后把该文本移出进行中集合,
 * 并延时 350ms 向管理器投递后续任务。
 */
class SynthesizeTask(
    val useVoicePack: Boolean,
    val text: String,
    val volume: Float,
    val engine: TextToSpeech?,
    val owner: AudioTrackManager,
    val cacheKey: String,
    val index: Int,
) : Runnable {
    override fun run() {
        val pcm = if (useVoicePack) {
            EmbeddedTts.synthesize(text, volume, SynthVoice.DEFAULT)
                ?.let { (samples, sampleRate, channels) -> PcmResult(samples, sampleRate, channels) }
        } else if (engine != null) {
            // The post-increment gives each engine utterance its own id, such as "w0" then "w1".
            val uttId = "w${owner.pendingCount++}"
            owner.synthesizePcm(engine, text, uttId, 5000L)
        } else null
        if (pcm != null) owner.cacheSynthesized(cacheKey, text, pcm)
        // Removal and the follow-up post run even when synthesis produced nothing, so the next
        // ManagerTask is always scheduled.
        owner.activeSessions.remove(text) // 该文本不再处于合成中
        owner.mainHandler.postDelayed(ManagerTask(owner, index, 5), 350L)
    }
}
