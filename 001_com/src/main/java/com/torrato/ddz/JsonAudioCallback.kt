package com.torrato.ddz

import io.livekit.android.audio.AudioBufferCallback

import java.nio.ByteBuffer

/**
 * Mixes the captured system audio (内录) into the relay mic buffer; target is the voice client.
 */
class JsonAudioCallback : AudioBufferCallback {
    val target: Any
    var started: Boolean = false
    // (R8-merged media3 FlagSet.Builder constructor removed: unreachable from the app)
    constructor(client: VoiceChatSession) { target = client; }
    // (R8-merged kotlinx-serialization constructors (String, Boolean) / (writer) removed: unreachable from the app)
    // (R8-merged FlagSet.Builder.add removed)

    override fun onBuffer(buffer: ByteBuffer, audioFormat: Int, channelCount: Int, sampleRate: Int, bytesRead: Int, presentationTimeUs: Long): Long {
        // Only 16-bit PCM with data and a valid format is mixed. Everything else passes through
        // untouched.
        if (audioFormat == android.media.AudioFormat.ENCODING_PCM_16BIT && bytesRead > 0 && channelCount > 0 && sampleRate > 0) {
            // started logs the first mixed buffer only once, until reset().
            if (!started) {
                started = true
                (target as VoiceChatSession).logLine("实时语音 | 内录：混入回调已生效（fmt=$audioFormat ${sampleRate}Hz ${channelCount}ch 读 $bytesRead 字节/帧）")
            }
            val session = target as VoiceChatSession
            // Mixing errors are swallowed so one bad buffer cannot break capture.
            runCatching {
                session.mixCapturedAudio(buffer, channelCount, sampleRate, AppSettings.voiceSource == "sys", false)
            }
        }
        return presentationTimeUs
    }

    // (R8-merged kotlinx-serialization JSON string writer methods removed: unreachable from the app)
    fun reset() { started = false }
    fun flush() {}
    // (R8-merged FlagSet.Builder.build removed)
    fun finish() {}
    fun start() { started = true }
}
