/*
 * Tallies each remote track's audio callbacks into VoiceChatManager's shared per-peer maps and
 * marks when a peer's level crosses vadThreshold. Only in the relay role, and only for a peer that
 * is neither active nor a candidate, it copies the first channel of 16-bit samples into the
 * manager's reusable pcmBuffer and hands that buffer to chatState.
 */
package com.torrato.ddz

import android.os.SystemClock
import java.nio.ByteBuffer
import java.nio.ByteOrder
import livekit.org.webrtc.AudioTrackSink

/**
 * 远端一路音轨的 PCM 回调：累计这一路的帧数、记下音量过门限的时刻；
 * relay 模式下把 16 位 PCM 的第一声道交给 chatState。
 */
class AudioRelaySink(
    val relay: VoiceChatManager,
    val peerId: String,
) : AudioTrackSink {
    override fun onData(
        data: ByteBuffer,
        bitsPerSample: Int,
        sampleRate: Int,
        channels: Int,
        frames: Int,
        absoluteCaptureTimestampMs: Long,
    ) {
        // lastSeenMs holds a running frame count per peer, and connectionTotal is summed again
        // over all peers on every callback.
        relay.lastSeenMs[peerId] = (relay.lastSeenMs[peerId] ?: 0L) + frames
        relay.connectionTotal = relay.lastSeenMs.values.sum()
        val rms = VoiceChatManager.computeRms(relay, data, bitsPerSample, frames, channels)
        if (peerId.isNotEmpty() && rms >= relay.vadThreshold) {
            relay.connectionCache[peerId] = SystemClock.uptimeMillis()
        }

        val isCandidate = peerId != relay.localUserId && peerId in relay.candidates
        if (
            relay.role == "relay" &&
            peerId !in relay.activePeers &&
            !isCandidate &&
            bitsPerSample == 16 &&
            frames > 0
        ) {
            // Any exception while reading the samples is swallowed, and then nothing is pushed for
            // this callback.
            runCatching {
                // pcmBuffer only ever grows, so callbacks reuse one array unless a larger frame
                // count arrives.
                if (relay.pcmBuffer.size < frames) {
                    relay.pcmBuffer = ShortArray(frames)
                }
                // duplicate() gives an independent position, so reading here leaves the caller's
                // buffer untouched.
                val sb = data.duplicate().order(ByteOrder.nativeOrder()).asShortBuffer()
                if (channels == 1) {
                    sb.get(relay.pcmBuffer, 0, frames)
                } else {
                    // Samples are interleaved, so index i*channels is the first channel; stereo
                    // with 480 frames reads shorts 0, 2, ..., 958.
                    for (i in 0 until frames) {
                        relay.pcmBuffer[i] = sb.get(i * channels)
                    }
                }
                relay.chatState.pushAudio(peerId, relay.pcmBuffer, frames, 1)
            }
        }
    }
}
