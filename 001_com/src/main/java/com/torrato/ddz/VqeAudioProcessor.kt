/*
 * Hooks into LiveKit's audio capture processing. Initialization records the sample rate and
 * channel count in VoiceEnhancer and logs whether the rate is 48000. Reset clears VoiceEnhancer
 * state, and each captured buffer goes to VoiceEnhancer.processAudio2 while timing counters in
 * VoiceEnhancer accumulate.
 */
package com.torrato.ddz

import io.livekit.android.audio.AudioProcessorInterface
import java.nio.ByteBuffer

// ADM 采集回调：记下采样率与声道数，每帧交给 VoiceEnhancer 处理并统计耗时。
object VqeAudioProcessor : AudioProcessorInterface {
    override fun getName(): String = "ddz-vqe-capture"
    override fun isEnabled(): Boolean = true

    override fun initializeAudioProcessing(sampleRate: Int, numChannels: Int) {
        VoiceEnhancer.sampleRate = sampleRate; VoiceEnhancer.channels = numChannels
        if (sampleRate != 48000) GameLog.flow("语音增强 | 采集钩子接上（自报 ${sampleRate}Hz/${numChannels}ch）。" +
            "**若下一行认定也是 ${sampleRate}Hz，就是 48k→${sampleRate}→48k 的往返，声音会被弄坏；那必须从 ADM 把 APM 采样率钉到 48000**")
        else GameLog.flow("语音增强 | 采集钩子接上（48000Hz/${numChannels}ch，与 DFN3 同档，全程不重采样）")
    }

    override fun resetAudioProcessing(sampleRate: Int) {
        VoiceEnhancer.reset()
        // Dfn3 is reset only when GameLoader.mode is nonzero, and any exception from it is
        // swallowed after VoiceEnhancer has already been reset.
        runCatching { if (GameLoader.mode != 0) Dfn3.reset() }
    }

    override fun processAudio(sampleRate: Int, numChannels: Int, buffer: ByteBuffer) {
        // 统计每帧处理耗时；单帧超过 9ms 记一次超时。
        val t0 = System.nanoTime()
        VoiceEnhancer.processAudio2(sampleRate, numChannels, buffer)
        val dt = System.nanoTime() - t0
        // blockCount and totalProcessNanos give the mean time per buffer, e.g. 100 buffers
        // totalling 400,000,000 ns average 4 ms.
        VoiceEnhancer.blockCount++; VoiceEnhancer.totalProcessNanos += dt
        if (dt > VoiceEnhancer.maxProcessNanos) VoiceEnhancer.maxProcessNanos = dt
        if (dt > 9_000_000L) VoiceEnhancer.timeoutCount++
    }
}
