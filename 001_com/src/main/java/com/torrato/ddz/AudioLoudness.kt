/*
 * Estimates how loud an audio file is and turns that into a playback gain, caching gains per key
 * in the "bgm_loud" preferences. scheduleAnalysis answers from the cache when it can; otherwise it
 * hands the file to one low-priority worker thread, and pendingKeys lets each key into that queue
 * once. measureGain decodes the first audio track with MediaExtractor and MediaCodec and feeds the
 * 16-bit PCM to LoudnessMeter. It then maps the gated mean energy to LUFS and that to a gain
 * clamped to 0.25..2, and loadStoredGain applies the same clamp on read.
 */
package com.torrato.ddz

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.File
import java.util.concurrent.Executors
import kotlin.math.log10
import kotlin.math.pow

// BGM 响度归一：在后台线程解码音频测出增益，增益按 key 缓存在 SharedPreferences「bgm_loud」中。
object AudioLoudness {
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Keys already handed to the executor, guarded by synchronizing on this set; a request whose
     * key is already in it returns without queuing work or invoking onReady.
     */
    val pendingKeys = HashSet<String>()

    /**
     * One worker thread, so analyses run one at a time in the order they were submitted.
     */
    val analysisExecutor = Executors.newSingleThreadExecutor(NamedThreadFactory(Thread.MIN_PRIORITY))

    // 已有缓存时直接回调；否则每个 key 只排一次后台分析。
    fun scheduleAnalysis(ctx: Context, key: String, file: File, onReady: P2pMessageHandler) {
        // An empty key or a missing or zero-length file returns silently, and onReady is then
        // never invoked.
        if (key.isEmpty() || !file.isFile || file.length() <= 0L) return
        // On a cache hit the callback runs synchronously on the caller's thread, not on the
        // executor.
        if (hasStoredGain(ctx, key)) { onReady.invoke(loadStoredGain(ctx, key)); return }
        synchronized(pendingKeys) { if (!pendingKeys.add(key)) return }
        // The application context is passed so the queued task does not keep the caller's context
        // alive.
        analysisExecutor.execute(AudioPrepareTask(ctx.applicationContext, key, file.name, file, onReady))
    }

    /**
     * Returns 0f when there is no audio track, under half a second was decoded, or loudness is at
     * or below -70 LUFS; otherwise it returns a gain in 0.25..2.
     */
    fun measureGain(file: File): Float {
        val ex = MediaExtractor()
        try {
            ex.setDataSource(file.absolutePath)
            var idx = -1
            var fmt: MediaFormat? = null
            for (i in 0 until ex.trackCount) {
                // Tracks whose format cannot be read or which have no MIME type are skipped, and
                // the first "audio/" track wins.
                val track = runCatching { ex.getTrackFormat(i) }.getOrNull() ?: continue
                val mime = track.getString(MediaFormat.KEY_MIME) ?: continue
                if (mime.startsWith("audio/")) { idx = i; fmt = track; break }
            }
            if (idx < 0 || fmt == null) return 0f
            ex.selectTrack(idx)
            val mime = fmt.getString(MediaFormat.KEY_MIME) ?: return 0f
            val sampleRate = runCatching { fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE) }.getOrDefault(44100)
            // Caps decoding at 12 seconds of audio, e.g. 529200 frames at 44100 Hz; the 6 s
            // wall-clock deadline below can stop it earlier.
            val maxMeasureFrames = (sampleRate * 12.0).toLong()
            val dec = MediaCodec.createDecoderByType(mime)
            try {
                dec.configure(fmt, null, null, 0)
                dec.start()
                val channels = runCatching { fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT) }.getOrDefault(2)
                val meter = LoudnessMeter(sampleRate, channels)
                val info = MediaCodec.BufferInfo()
                var samples = ShortArray(8192)
                var inputDone = false
                var decodedFrames = 0L
                val measureDeadline = SystemClock.elapsedRealtime() + 6_000L
                while (!inputDone && decodedFrames < maxMeasureFrames &&
                    SystemClock.elapsedRealtime() < measureDeadline) {
                    val inIndex = dec.dequeueInputBuffer(5_000)
                    if (inIndex >= 0) {
                        val buf = dec.getInputBuffer(inIndex)
                        // A null input buffer is treated like exhausted input, so end of stream is
                        // queued.
                        val size = if (buf == null) -1 else ex.readSampleData(buf, 0)
                        if (size < 0) {
                            dec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        } else {
                            dec.queueInputBuffer(inIndex, 0, size, ex.sampleTime, 0)
                            ex.advance()
                        }
                    }
                    // Only the first output poll waits 5 ms; later polls use 0 so ready output is
                    // drained without blocking the input side.
                    var timeout = 5_000L
                    while (true) {
                        val outIndex = dec.dequeueOutputBuffer(info, timeout)
                        timeout = 0L
                        if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) break
                        if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) continue
                        if (outIndex < 0) break
                        if (info.size > 0) {
                            val out = dec.getOutputBuffer(outIndex)
                            if (out != null) {
                                out.position(info.offset)
                                out.limit(info.offset + info.size)
                                // Output is read as 16-bit samples interleaved across channels.
                                val shorts = out.asShortBuffer()
                                val count = shorts.remaining()
                                if (count > 0) {
                                    // The scratch array only grows, when a chunk larger than any
                                    // seen so far arrives.
                                    if (samples.size < count) samples = ShortArray(count)
                                    shorts.get(samples, 0, count)
                                    meter.process(samples, count)
                                    // count is in interleaved samples, so 4096 shorts in stereo
                                    // add 2048 frames; coerceAtLeast keeps a zero channel count
                                    // from dividing by zero.
                                    decodedFrames += (count / channels.coerceAtLeast(1)).toLong()
                                }
                            }
                        }
                        val endOfStream = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                        // Every dequeued buffer is released, including empty ones, so the decoder
                        // can reuse it.
                        dec.releaseOutputBuffer(outIndex, false)
                        if (endOfStream) { inputDone = true; break }
                    }
                }
                // Less than half a second of frames gives 0f, e.g. 22050 at 44.1 kHz, whatever the
                // channel count.
                // The meter counts frames in blockCount, full gated blocks in gatedBlocks and their energy in sumGatedLoudness.
                if (meter.blockCount < (meter.sampleRate * 0.5).toLong()) return 0f
                // 块能量均值换算成 LUFS（-0.691 偏移）
                val blocks = meter.gatedBlocks
                val loud = if (blocks > 0) {
                    val meanEnergy = meter.sumGatedLoudness / blocks
                    if (meanEnergy <= 0.0) -100f else (log10(meanEnergy) * 10.0 - 0.691).toFloat()
                } else -100f
                if (loud <= -70f) return 0f
                val frames = meter.blockCount
                val rms = if (frames > 0L) {
                    val meanSquare = meter.sumSquares / frames
                    if (meanSquare <= 0.0) -100f else (log10(meanSquare) * 10.0).toFloat()
                } else -100f
                GameLog.flow("响度 | ${file.name} LUFS=${String.format("%.1f", loud)}（裸 RMS=${String.format("%.1f", rms)} dBFS）")
                // 目标响度 -12 LUFS，增益限制在 0.25..2
                val targetLoud = -12f
                if (loud.isNaN() || loud <= -100f) return 1f
                // Worked gains: -18 LUFS gives 10^(6/20) ≈ 2.0, -6 LUFS gives about 0.5, and -24
                // LUFS gives about 3.98, which the clamp cuts to 2.
                val gain = 10.0.pow(((targetLoud - loud).toDouble()) / 20.0).toFloat()
                return gain.coerceIn(0.25f, 2f)
            } finally {
                // Failures while stopping or releasing the decoder are swallowed; the extractor is
                // still released by the outer finally, even if creating the decoder threw.
                runCatching { dec.stop() }; runCatching { dec.release() }
            }
        } finally {
            runCatching { ex.release() }
        }
    }

    fun hasStoredGain(ctx: Context, key: String): Boolean {
        if (key.isEmpty()) return false
        return ctx.getSharedPreferences("bgm_loud", Context.MODE_PRIVATE).contains(key)
    }

    fun loadStoredGain(ctx: Context, key: String): Float {
        if (key.isEmpty()) return 1f
        // -1f marks a missing key, so absent and non-positive stored values both read as 1f.
        val gain = ctx.getSharedPreferences("bgm_loud", Context.MODE_PRIVATE).getFloat(key, -1f)
        return if (gain > 0f) gain.coerceIn(0.25f, 2f) else 1f
    }
}
