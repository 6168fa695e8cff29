/*
 * Receives audio frames from a WebRTC track for an RtcClient. Each callback adds the frame count
 * to its frameTime, measures the frame's RMS level and, when that reaches vadThreshold, asks the
 * client to schedule an activity post.
 */
package com.torrato.ddz

import java.nio.ByteBuffer

import livekit.org.webrtc.AudioTrackSink

class LiveAudioSession(
    private val detector: RtcClient,
) : AudioTrackSink {
    override fun onData(
        data: ByteBuffer,
        bitsPerSample: Int,
        sampleRate: Int,
        numberOfChannels: Int,
        numberOfFrames: Int,
        absoluteCaptureTimestampMs: Long,
    ) {
        detector.frameTime += numberOfFrames
        val rms = detector.computeRms(data, bitsPerSample, numberOfFrames, numberOfChannels)
        if (rms >= detector.vadThreshold) {
            detector.scheduleActivityPost()
        }
    }
}
