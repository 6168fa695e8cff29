package com.torrato.ddz

import java.nio.ByteBuffer
import org.webrtc.AudioTrackSink
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class LiveAudioObserver(val owner: VoiceChatManager) : AudioTrackSink, SdpObserver {

    // ───── SdpObserver：只在设置成功时记一笔 ─────
    override fun onCreateSuccess(desc: SessionDescription?) {}
    /**
     * On the SdpObserver side, only a successful set does anything. Create results and failures
     * are ignored.
     */
    override fun onSetSuccess() {
        owner.log("实时语音 | 锚点连接已就位（录音不会因为关掉业务连接而停）")
    }
    override fun onCreateFailure(error: String?) {}
    override fun onSetFailure(error: String?) {}

    // ───── AudioTrackSink：每一帧累计帧数，RMS 过了门限就触发 scheduleActivityPost ─────
    override fun onData(
        data: ByteBuffer, bitsPerSample: Int, sampleRate: Int, channels: Int, frames: Int, absoluteCaptureTimestampMs: Long
    ) {
        // frameTime grows on every callback, quiet frames included.
        owner.frameTime += frames
        val rms = owner.computeRms(data, bitsPerSample, frames, channels)
        // Every frame at or above vadThreshold calls scheduleActivityPost again, so a loud stretch
        // triggers it repeatedly.
        if (rms >= owner.vadThreshold) owner.scheduleActivityPost()
    }
}
