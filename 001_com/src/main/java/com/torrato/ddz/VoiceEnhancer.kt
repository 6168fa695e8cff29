package com.torrato.ddz

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Capture-side voice enhancement behind [VqeAudioProcessor]: runs DFN3 noise reduction on the
 * capture in 10 ms hops (480 frames at 48 kHz) and keeps the timing counters the audio chain
 * reports. The capture hook hands over float samples (native order, ±32768 scale, channels
 * interleaved); the hop is downmixed for DFN3 and its output is written back to every channel.
 */
object VoiceEnhancer {
    @Volatile @JvmField var sampleRate: Int = 48000
    @Volatile @JvmField var channels: Int = 1
    /** Frames handled since the last reset, their total and largest cost, and frames over 9 ms. */
    @JvmField var blockCount: Long = 0L
    @JvmField var totalProcessNanos: Long = 0L
    @JvmField var maxProcessNanos: Long = 0L
    @JvmField var timeoutCount: Long = 0L

    private const val HOP = 480
    private val input = FloatArray(HOP)
    private val output = FloatArray(HOP)

    /** A new capture run: the counters start again. */
    fun reset() {
        blockCount = 0L
        totalProcessNanos = 0L
        maxProcessNanos = 0L
        timeoutCount = 0L
    }

    /** Denoises one capture frame in place; with noise reduction off or at another rate it passes through. */
    fun processAudio2(sampleRate: Int, channels: Int, buffer: ByteBuffer) {
        if (GameLoader.mode == 0 || sampleRate != 48000 || channels <= 0) return
        val samples = buffer.duplicate().order(ByteOrder.nativeOrder()).asFloatBuffer()
        val frames = samples.remaining() / channels
        var f = 0
        // Only whole hops are processed; a partial tail passes through.
        while (f + HOP <= frames) {
            for (i in 0 until HOP) {
                var sum = 0f
                for (c in 0 until channels) sum += samples.get((f + i) * channels + c)
                input[i] = sum / channels / 32768f
            }
            if (Dfn3.processFrame(HOP, input, output)) {
                for (i in 0 until HOP) {
                    val v = (output[i] * 32768f).coerceIn(-32768f, 32767f)
                    for (c in 0 until channels) samples.put((f + i) * channels + c, v)
                }
            }
            f += HOP
        }
    }
}
