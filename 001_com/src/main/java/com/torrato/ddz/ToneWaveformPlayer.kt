/*
 * Runs as a one-shot job that renders a sine tone into interleaved 16-bit stereo PCM at 44100 Hz,
 * plays it through its own AudioTrack, then tears that track down. While the tone plays, the track
 * is published on speaker.audioTrack, and afterwards it is cleared only if no other track has
 * replaced it. Every exception is swallowed, so the finally block is the only cleanup path.
 */
package com.torrato.ddz

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import com.torrato.ddz.audio.AudioTrackBuilder
import com.torrato.ddz.audio.AudioTrackSupport
import kotlin.math.PI
import kotlin.math.sin

/** 在后台线程拼一段立体声正弦提示音（首尾淡入淡出），新建一个 AudioTrack 播完就释放。delayMs = 播完后再停多久。
 *  deviceId > 0 时创建后 setPreferredDevice，把声音送到指定的输出设备。 */
internal class ToneWaveformPlayer(
    private val sampleCount: Int,
    private val speaker: AudioTrackManager,
    private val frequency: Double,
    private val channelMode: Int,
    private val deviceId: Int,
    private val delayMs: Int,
) : Runnable {
    override fun run() {
        var track: AudioTrack? = null
        try {
            val total = sampleCount
            // Two shorts per frame, so index i*2 is the left sample and i*2+1 is the right one.
            val pcm = ShortArray(total * 2)
            // 左右翻转 (revStereo) swaps the two sides for headphones worn the other way round.
            val side = if (AppSettings.isStereoFlip() && channelMode != 0) 3 - channelMode else channelMode
            for (i in 0 until total) {
                // 首尾各 900 个采样做淡入淡出
                val env = if (i < 900) i / 900.0 else if (i > total - 900) (total - i) / 900.0 else 1.0
                val wave = sin(2 * PI * frequency * i / 44100)
                // A scale of 0.45 keeps the peak near 14745, well below full scale.
                val s = (wave * 0.45 * env * Short.MAX_VALUE).toInt().toShort()
                // channelMode 1 只出左声道，2 只出右声道
                pcm[i * 2] = if (side == 2) 0 else s
                pcm[i * 2 + 1] = if (side == 1) 0 else s
            }
            val sr = 44100
            // Each frame takes 4 bytes (2 channels × 2 bytes), so the buffer holds the whole tone;
            // for example, 4410 samples need 17640 bytes.
            val buf = AudioTrack.getMinBufferSize(sr, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT).coerceAtLeast(total * 4)
            AudioTrackSupport.prepare()
            val buildResult = AudioTrackBuilder.configure(AudioTrackBuilder.newBuilder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(sr)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build()
                )
                .setBufferSizeInBytes(buf)
            ).build()
            track = buildResult
            if (deviceId > 0) {
                val dev = (speaker.context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)
                    ?.let { AudioCompat.getOutputDevices(it) }?.firstOrNull { it.id == deviceId }
                // A routing failure is ignored, and playback goes on through the default output.
                if (dev != null) runCatching { AudioTrackBuilder.setPreferredDevice(track, dev) }
            }
            // 让 speaker.audioTrack 指向当前正在播的 track
            speaker.audioTrack = track
            track.play()
            var written = 0
            while (written < pcm.size) {
                // Offset and count are in shorts, so each chunk is at most 2048 shorts (1024
                // frames), and a zero or negative return stops writing.
                val n = track.write(pcm, written, minOf(2048, pcm.size - written))
                if (n <= 0) break
                written += n
            }
            // 写完后再等 delayMs + 120ms
            Thread.sleep((delayMs + 120).toLong())
        } catch (_: Exception) {
        } finally {
            // 出异常时也要停掉并释放 track
            if (track != null) runCatching { track.stop() }
            if (track != null) runCatching { track.release() }
            // The identity check leaves alone a newer track that another run has already
            // published.
            if (speaker.audioTrack === track) speaker.audioTrack = null
        }
    }
}
