/*
 * Mixes audio into the relay's captured buffer in place and returns the capture timestamp
 * unchanged on every path. When the role is not "relay", or the format is not 16-bit PCM, or the
 * sizes are unusable, the buffer passes through untouched. Otherwise samples pulled from rtc.tts
 * into a reusable scratch array go to AudioUtils.mixPcmInto, then playback-captured audio may be
 * mixed too. At most once a second it logs a tts summary and watches for a stall, reporting a
 * topology failure once if subscribed peers yield nothing for 8 seconds.
 */
package com.torrato.ddz

import android.media.AudioFormat
import android.os.SystemClock
import io.livekit.android.audio.AudioBufferCallback
import java.nio.ByteBuffer

// 中继通话的采集混音：把订阅来的声音混进采集数据里。
// 格式对不上（不是 16bit PCM、缓冲大小不符）就原样放行，混音标记为不可用。
/**
 * 音频缓冲处理器
 */
class AudioBufferHandler : AudioBufferCallback {
    /**
     * Both flags make their log lines appear once per handler; a set mixFailureLogged also means
     * rtc.mixActive was cleared.
     */
    @JvmField var formatLogged = false
    @JvmField var mixFailureLogged = false
    @JvmField var client: Any? = null
    /**
     * Only ever replaced by a larger array, so it grows to the biggest frame count seen and is
     * reused afterwards.
     */
    @JvmField var scratch: Any? = null

    // (R8-merged OkHttp ConnectionSpec.Builder constructor removed: unreachable from the app)

    constructor(client: RtcClient) {
        this.client = client
        scratch = ShortArray(0)
    }

    // (R8-merged ConnectionSpec.Builder(spec) constructor removed)

    // (R8-merged ConnectionSpec.Builder.build removed)

    override fun onBuffer(
        buffer: ByteBuffer, audioFormat: Int, channelCount: Int,
        sampleRate: Int, bytesRead: Int, captureTimeNs: Long,
    ): Long {
        val rtc = client as RtcClient
        if (rtc.role != "relay") return captureTimeNs
        if (!formatLogged) {
            formatLogged = true
            rtc.log("实时语音 | 中继：采集格式 fmt=$audioFormat ${sampleRate}Hz ${channelCount}ch 读到 $bytesRead 字节/帧")
        }
        if (audioFormat != AudioFormat.ENCODING_PCM_16BIT) {
            if (!mixFailureLogged) {
                mixFailureLogged = true
                rtc.mixActive = false
                rtc.log("实时语音 | 中继：采集格式不是 16bit PCM（fmt=$audioFormat），这一路原样放行（混音不可用）")
            }
            return captureTimeNs
        }
        if (channelCount <= 0 || sampleRate <= 0 || bytesRead <= 0) return captureTimeNs
        // Two bytes per 16-bit sample: 960 bytes in stereo gives 960 / 4 = 240 frames, and
        // trailing partial bytes are dropped.
        val frames = bytesRead / (2 * channelCount)
        if (frames <= 0) return captureTimeNs
        if ((scratch as ShortArray).size < frames) scratch = ShortArray(frames)
        val samples = scratch as ShortArray
        // The scratch array is passed only when mixInto reports more than zero samples; otherwise
        // null.
        val midOff = if (rtc.tts.mixInto(samples, frames, sampleRate) > 0) samples else null
        val mixed = AudioUtils.mixPcmInto(
            buffer, channelCount, frames, midOff,
            rtc.chatAudioMuted, VOLUME_BOOST,
        )
        if (!mixed && !mixFailureLogged) {
            mixFailureLogged = true
            rtc.mixActive = false
            rtc.log("实时语音 | 中继：采集缓冲对不上（${channelCount}ch / $frames 帧 / 剩余 ${buffer.remaining()} 字节），这一路原样放行（混音不可用）")
        }
        // Exceptions are swallowed so a failing playback mix cannot break the capture callback.
        if (AppSettings.voiceSource != "mic" && PlaybackCapture.running) {
            runCatching { rtc.mixCapturedAudio(buffer, channelCount, sampleRate, false, false) }
        }

        val now = SystemClock.uptimeMillis()
        // Uses uptime, so the check below runs at most once per 1000 ms.
        if (now - rtc.lastRetryMs < 1_000) return captureTimeNs
        rtc.lastRetryMs = now
        rtc.log("实时语音 | " + rtc.tts.summary())
        val peerCount = rtc.activeIds.size
        val mixedPeers = rtc.tts.peers.size
        // bytesSent holds the start of a no-mix streak, 0 meaning none; any mixed peer or pending
        // frame resets it. A streak starting at 10_000 ms reports at the check at or after 18_000
        // ms, and closed2 stops a repeat.
        if (mixedPeers == 0 && rtc.tts.pendingFrames == 0L && peerCount > 0) {
            if (rtc.bytesSent == 0L) rtc.bytesSent = now
            else if (!rtc.closed2 && now - rtc.bytesSent >= 8_000L) {
                rtc.closed2 = true
                rtc.log("实时语音 | 中继：当了 8 秒一路都没混到（订了 $peerCount 人）—— 我这条腿是废的，请服务器换个人当")
                rtc.reportTopoFailure("混音一路都没收到")
            }
        } else rtc.bytesSent = 0
        return captureTimeNs
    }

    // (R8-merged ConnectionSpec.Builder tlsVersions / supportsTlsExtensions / cipherSuites removed: unreachable from the app)

    companion object { private const val VOLUME_BOOST = 1 }
}
