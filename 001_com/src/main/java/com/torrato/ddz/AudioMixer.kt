package com.torrato.ddz

import java.util.Arrays
import java.util.concurrent.ConcurrentHashMap

class AudioMixer(sampleRate: Int = 48000, channels: Int = 1) {

    // 每个来源一条环形缓冲通路
    val pipes = ConcurrentHashMap<String, ShortRingBuffer>()

    // 默认 48000Hz、单声道；输出最多两个声道，每路目标延迟在 60ms 到 200ms 之间调整
    val sampleRate = sampleRate
    val inputChannels = channels
    /**
     * Output is capped at two channels; inputChannels keeps the requested count.
     */
    val channels = if (channels >= 2) 2 else 1
    /**
     * At 48000 Hz: jitter 2880 frames (60 ms), max latency 9600 (200 ms), ring 19200 (400 ms),
     * grow 720, decay 240.
     */
    val jitterSamples = 60L * sampleRate / 1000
    val maxLatencySamples = maxOf(jitterSamples, 200L * sampleRate / 1000)
    val ringBufferSize = maxOf(2048, sampleRate * 400 / 1000)

    // 欠载时目标延迟的增量、连续稳定多少次后开始收缩、每次收缩的量
    val growStep = 15L * sampleRate / 1000
    val shrinkAfter = 200
    val decayStep = sampleRate * 5L / 1000

    // 累计收帧、混帧数
    @Volatile
    var totalFramesWritten = 0L
    @Volatile
    var totalFramesMixed = 0L

    // 重采样用的临时缓冲，复用以免反复分配
    var mixTempBuffer = ShortArray(0)

    // 把这一段音频录进自己那条通路里。拆开每一帧，如果一次写入超过缓冲容量，只保留最新的一部分。
    fun writeSamples(streamerId: String, buffer: ShortArray, frameCount: Int, inChannels: Int) {
        if (frameCount <= 0 || inChannels <= 0) return
        val limit = frameCount.coerceAtMost(buffer.size / inChannels)
        if (limit <= 0) return

        val ring = pipes.computeIfAbsent(streamerId) { ShortRingBuffer(ringBufferSize, channels) }
        synchronized(ring.lock) {
            var seq = ring.timestampNs
            // If one write exceeds the ring, the oldest frames are skipped but seq still advances,
            // so timestampNs counts every frame. Example: 20000 frames into 19200 skips the first
            // 800.
            val sskp = (limit - ringBufferSize).coerceAtLeast(0)
            for (i in 0 until limit) {
                if (i < sskp) {
                    seq++
                    continue
                }
                val rpos = ((seq % ringBufferSize).toInt() * channels)
                if (inChannels == channels) {
                    for (s in 0 until channels) ring.samples[rpos + s] = buffer[i * inChannels + s]
                } else if (inChannels == 1) {
                    val v = buffer[i]
                    for (s in 0 until channels) ring.samples[rpos + s] = v
                } else {
                    // Other input layouts are averaged in Int, so the sum cannot overflow before
                    // the division.
                    var sum = 0; for (s in 0 until inChannels) sum += buffer[i * inChannels + s]
                    ring.samples[rpos] = (sum / inChannels).toShort()
                }
                seq++
            }
            ring.timestampNs = seq
            // Skipped frames are counted too.
            totalFramesWritten += limit
        }
    }

    fun describeStats(): String {
        var buffered = 0
        // The delay shown is the largest per-stream target, never below jitterSamples; 9600 frames
        // at 48000 Hz reads 200 ms.
        var maxDelayFrames = jitterSamples.toLong()

        for (rb in pipes.values) {
            synchronized(rb.lock) {
                // head counts underruns, so 欠载 is their total over all streams.
                buffered += rb.head
                if (rb.readPosition > maxDelayFrames) {
                    maxDelayFrames = rb.readPosition
                }
            }
        }
        val maxDelayMs = (maxDelayFrames * 1000L / sampleRate).toInt()
        return "混音 路数=${pipes.size} 收帧=${totalFramesWritten} 混帧=${totalFramesMixed} " +
                "延迟=${LATENCY_MS}ms 声道=${channels} 欠载=${buffered} " +
                "缓冲=${maxDelayMs}ms"
    }

    // 把各路缓冲混进 output，返回这次参与混音的路数
    fun readMixed(output: ShortArray, frameCount: Int): Int {
        val limit = frameCount.coerceAtMost(output.size / channels)
        if (limit <= 0) return 0

        // Only the first limit frames are cleared; the rest of output is left untouched.
        Arrays.fill(output, 0, limit * channels, 0.toShort())

        var activeStreams = 0

        for (ring in pipes.values) {
            synchronized(ring.lock) {
                // A fresh stream starts with the minimum jitter target.
                if (ring.readPosition <= 0L) {
                    ring.readPosition = jitterSamples.toLong()
                }

                val tail = ring.timestampNs
                // Frames older than one ring length are overwritten, so the read cursor is pulled
                // forward.
                val staleThreshold = tail - ringBufferSize
                if (ring.sequence < staleThreshold) {
                    ring.sequence = staleThreshold
                }
                var buffered = tail - ring.sequence
                val needed = limit.toLong()

                // Until primed, a stream stays silent until target plus one block is buffered,
                // then reads from exactly that far back with a 3 ms fade-in (144 frames at 48000
                // Hz).
                if (!ring.overrun) {
                    if (buffered < ring.readPosition + needed) {
                        return@synchronized
                    }
                    ring.sequence = tail - ring.readPosition - needed
                    ring.overrun = true
                    ring.running = false
                    ring.count = 0
                    buffered = tail - ring.sequence
                    ring.frameSize = (sampleRate.toLong() * 3 / 1000L).toInt().coerceAtLeast(1)
                }

                if (buffered < needed) {
                    // An underrun is counted once per new write, and the target grows by growStep
                    // up to maxLatencySamples, e.g. 2880 to 3600.
                    if (ring.timestampNs > ring.lastFrame) {
                        ring.head++
                        ring.lastFrame = ring.timestampNs
                        if (ring.readPosition < maxLatencySamples) {
                            ring.readPosition = minOf(
                                maxLatencySamples, ring.readPosition + growStep
                            )
                        }
                    }
                    ring.running = true
                    ring.count = 0
                    ring.tail = 0
                    return@synchronized
                }

                // After an underrun the stream stays silent while below target, for at most
                // maxLatency/needed calls; 9600/480 gives 20.
                val reqDur = (maxLatencySamples / needed).toInt().coerceAtLeast(1)
                val wasRunning = ring.running
                if (ring.running && buffered < ring.readPosition) {
                    if (ring.count < reqDur) {
                        ring.count++
                        return@synchronized
                    }
                }
                ring.running = false
                ring.count = 0
                if (wasRunning) {
                    ring.frameSize = (sampleRate.toLong() * 3 / 1000L).toInt().coerceAtLeast(1)
                }

                // More than target plus three blocks buffered means drift, so the cursor jumps
                // ahead and older frames are dropped.
                if (buffered > ring.readPosition + needed * 3) {
                    ring.sequence = ring.timestampNs - ring.readPosition - needed
                    buffered = ring.timestampNs - ring.sequence
                    ring.tail = 0
                } else {
                    ring.tail++
                    if (ring.tail >= shrinkAfter && ring.readPosition > jitterSamples) {
                        ring.tail = 0
                        ring.readPosition = maxOf(
                            jitterSamples, ring.readPosition - decayStep
                        )
                    }
                }

                val valid = minOf(needed, buffered).toInt()
                if (valid <= 0) {
                    return@synchronized
                }

                // Fades are applied only while the accessibility service is enabled and bound.
                val edgeEnabled = AccessibilityHelper.serviceEnabled &&
                        AccessibilityHelper.serviceBound
                val fi = if (edgeEnabled) (sampleRate.toLong() * 3 / 1000L).toInt()
                    .coerceAtLeast(1) else 0
                val fa = if (edgeEnabled) ring.frameSize.coerceAtMost(valid) else 0

                val remaining = buffered - valid
                // Fade out over the last 3 ms when what remains cannot cover another block or the
                // target.
                val fi2 = if (edgeEnabled && remaining < needed && remaining < ring.readPosition) {
                    fi.coerceAtMost(valid)
                } else 0
                val fo = valid - fi2

                var fadeInCounter = fa
                for (i in 0 until valid) {
                    var gain = MIC_GAIN
                    if (fadeInCounter > 0) {
                        // Fade-in ramps linearly from 1024/fa to full gain.
                        gain = MIC_GAIN * (fa - fadeInCounter + 1) / fa
                        fadeInCounter--
                    }
                    if (fi2 > 0 && i >= fo) {
                        // Fade-out falls to 1024/fi2 on the last frame; the smaller of the two
                        // gains wins.
                        val fadeOut = MIC_GAIN * (valid - i) / fi2
                        if (fadeOut < gain) {
                            gain = fadeOut
                        }
                    }
                    val ridx = ((ring.sequence + i) % ringBufferSize).toInt() * channels
                    for (s in 0 until channels) {
                        val spl = if (gain >= MIC_GAIN) ring.samples[ridx + s].toInt()
                        else (ring.samples[ridx + s].toInt() * gain / MIC_GAIN)
                        val oidx = i * channels + s
                        val sum = output[oidx] + spl
                        // Summing streams can exceed 16 bits, so each sample is clamped.
                        output[oidx] = sum.coerceIn(-32768, 32767).toShort()
                    }
                }

                // After a fade-out, the next read fades in over fi frames.
                ring.frameSize = if (fi2 > 0) fi else 0
                ring.sequence += valid.toLong()
                activeStreams++
            }
        }
        if (activeStreams > 0) {
            // Frames are counted only when at least one stream contributed.
            totalFramesMixed += limit
        }
        return activeStreams
    }

    // 输出采样率和内部不同时，先按内部采样率混音再线性插值
    fun readResampled(output: ShortArray, frameCount: Int, outRate: Int): Int {
        if (outRate <= 0 || outRate == sampleRate) {
            return readMixed(output, frameCount)
        }

        if (frameCount <= 0) return 0
        // Example: 480 output frames at 44100 Hz need 522 internal frames at 48000, ratio 1.0875.
        val guess = maxOf(1, (frameCount.toLong() * sampleRate / outRate).toInt())
        // The temp buffer only grows and is reused between calls.
        if (mixTempBuffer.size < guess * channels) {
            mixTempBuffer = ShortArray(guess * channels)
        }
        val sf = readMixed(mixTempBuffer, guess)
        if (sf == 0) { Arrays.fill(output, 0, minOf(frameCount * channels, output.size), 0.toShort()); return 0 }

        val ratio = guess.toDouble() / frameCount
        for (i in 0 until frameCount) {
            val p = i * ratio; val i0 = p.toInt().coerceIn(0, guess - 1)
            // The neighbour index is clamped so the last frame interpolates with itself.
            val i1 = (i0 + 1).coerceAtMost(guess - 1); val f = (p - i0).toFloat().coerceIn(0f, 1f)
            for (s in 0 until channels) {
                val v = mixTempBuffer[i0 * channels + s] * (1f - f) + mixTempBuffer[i1 * channels + s] * f
                output[i * channels + s] = v.toInt().coerceIn(-32768, 32767).toShort()
            }
        }
        return sf
    }

    // Names the relay code uses: the per-peer pipes, the capture-side mix and its stats.
    val sessions: ConcurrentHashMap<String, ShortRingBuffer> get() = pipes
    val peers: ConcurrentHashMap<String, ShortRingBuffer> get() = pipes
    val channelCount: Int get() = channels
    val ringSize: Int get() = ringBufferSize
    var scratch: ShortArray
        get() = mixTempBuffer
        set(value) { mixTempBuffer = value }
    /** Frames mixed so far; 0 while nothing has been mixed. */
    val pendingFrames: Long get() = totalFramesMixed
    fun pushAudio(peerId: String, pcm: ShortArray, frames: Int, inChannels: Int) = writeSamples(peerId, pcm, frames, inChannels)
    fun mixInto(output: ShortArray, frames: Int, outRate: Int): Int = readResampled(output, frames, outRate)
    fun summary(): String = describeStats()

    // —— 常量 ——
    companion object {
        // 统计里报告的延迟（毫秒）
        const val LATENCY_MS = 60
        // 定点增益单位，1024 即原音量
        private const val MIC_GAIN = 1024
    }
}
