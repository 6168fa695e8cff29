/*
 * Decodes the first audio track of a media source into one mono 16-bit PCM array plus its sample
 * rate, capped at 60 seconds of audio. Both entry points run the same pipeline and differ only in
 * how the MediaExtractor is opened and which name is logged on error. The pipeline picks the first
 * track whose MIME starts with "audio/" and configures a decoder for it. It then alternates
 * feeding compressed samples in and draining decoded buffers out, keeps the first channel of each
 * frame as chunks, and concatenates the chunks at the end. An exception or a stalled decoder
 * yields null, and the finally block attempts to stop and release the codec and extractor on every
 * exit path.
 */
package com.torrato.ddz

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.io.File

// AudioDecoder.kt - 巡检音频解码器
//
// 用 MediaCodec 解码。
// 解码结果为单声道 16-bit PCM ShortArray + 采样率 Int。
//
// 返回 null 的触发: 文件损坏、无 audio track、解码参数异常、解码长时间无输出。
object AudioDecoder {

    /**
     * 从 Uri 解码音频返回 Pair<shortPcmArray, sampleRate>。
     *
     * @param context  用于 setDataSource
     * @param uri      音频 Uri
     * @return Pair<ShortArray, Int> 单声道 16-bit PCM + 采样率; null 表示失败
     */
    fun decodeAudioFromUri(context: Context, uri: Uri): Pair<ShortArray, Int>? {
        // Created before the try so that finally can release it even if setDataSource throws;
        // codec stays null until createDecoderByType succeeds, so the finally calls skip it when
        // construction failed.
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            extractor.setDataSource(context, uri, null)
            val trackCount = extractor.trackCount
            var formatIdx = -1
            var format: MediaFormat? = null
            for (i in 0 until trackCount) {
                // A track whose format cannot be read or has no MIME is skipped rather than
                // aborting; e.g. tracks [video/avc, audio/mp4a-latm] select index 1.
                val f = runCatching { extractor.getTrackFormat(i) }.getOrNull() ?: continue
                val mime = f.getString(MediaFormat.KEY_MIME) ?: continue
                if (mime.startsWith("audio/")) {
                    formatIdx = i; format = f; break
                }
            }
            // No audio track returns null without logging, since this path raises no exception.
            if (formatIdx < 0 || format == null) return null

            // After selection, readSampleData only returns samples from this track.
            extractor.selectTrack(formatIdx)
            val mime = format.getString(MediaFormat.KEY_MIME) ?: return null
            // A missing sample rate falls back to 24000 and a missing channel count to 1;
            // coerceAtLeast keeps the channel count at least 1, so the divisions below never
            // divide by zero.
            val sampleRate = runCatching { format.getInteger(MediaFormat.KEY_SAMPLE_RATE) }
                .getOrDefault(24000)
            val channelCount = runCatching { format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) }
                .getOrDefault(1).coerceAtLeast(1)

            codec = MediaCodec.createDecoderByType(mime)
            codec.configure(format, null, null, 0)
            codec.start()

            val chunks = mutableListOf<ShortArray>()
            var totalFrames = 0L
            val bufInfo = MediaCodec.BufferInfo()
            var outputDone = false
            val timeoutUs = 10_000L
            val maxSec = 60f  // 最多解码 60 秒
            // The cap is in mono frames, e.g. 44100 Hz gives 2,646,000; it is checked once per
            // decoded buffer, so the total can overshoot by part of a buffer, which the merge step
            // trims.
            val maxFrames = (maxSec * sampleRate).toLong()
            // Scratch array reused across output buffers and grown only when a buffer holds more
            // shorts; each stored chunk is a fresh copy, so reuse never overwrites kept data.
            var pcmBuf = ShortArray(8192)
            var tryAgainCount = 0

            // Each pass feeds at most one input buffer, then drains whatever output is ready.
            while (!outputDone && totalFrames < maxFrames) {
                val inIdx = codec.dequeueInputBuffer(timeoutUs)
                if (inIdx >= 0) {
                    val buf = codec.getInputBuffer(inIdx)
                    // A null input buffer is treated like the end of the source: size -1 leads to
                    // queuing the end-of-stream flag.
                    val size = if (buf == null) -1 else extractor.readSampleData(buf, 0)
                    if (size < 0) {
                        codec.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                    } else {
                        // The sample is queued with its presentation time, then the extractor
                        // advances; without advance the same sample would be fed again.
                        codec.queueInputBuffer(inIdx, 0, size, extractor.sampleTime, 0)
                        extractor.advance()
                    }
                }
                // Only the first dequeue of a drain waits up to 10 ms; later ones use 0 to collect
                // finished buffers without blocking.
                var outTimeout = timeoutUs
                while (true) {
                    val outIdx = codec.dequeueOutputBuffer(bufInfo, outTimeout)
                    if (outIdx == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        // 连续超过 100 次无输出视为解码失败
                        if (++tryAgainCount > 100) return null
                        // The counter tracks drains that produced nothing and resets only when a
                        // real output buffer arrives, so the 101st empty drain in a row returns
                        // null, with finally still releasing both objects.
                        break
                    }
                    // A format change carries no data, so the drain retries at once with no wait.
                    if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        outTimeout = 0L
                        continue
                    }
                    // Any other negative status ends this drain without touching the counter.
                    if (outIdx < 0) break
                    tryAgainCount = 0
                    if (bufInfo.size > 0) {
                        val outBuf = codec.getOutputBuffer(outIdx)
                        if (outBuf != null) {
                            // Position and limit restrict the view to the valid bytes, so
                            // asShortBuffer sees bufInfo.size / 2 shorts, e.g. 8192 bytes give n =
                            // 4096.
                            outBuf.position(bufInfo.offset)
                            outBuf.limit(bufInfo.offset + bufInfo.size)
                            val shortBuf = outBuf.asShortBuffer()
                            val n = shortBuf.remaining()
                            if (n > 0) {
                                if (pcmBuf.size < n) pcmBuf = ShortArray(n)
                                shortBuf.get(pcmBuf, 0, n)
                                val frames = if (channelCount == 1) n else n / channelCount * channelCount
                                if (channelCount == 1) {
                                    chunks.add(pcmBuf.copyOf(n))
                                } else {
                                    // 多声道 → 单声道 (取第一通道，简化处理)
                                    val mono = ShortArray(n / channelCount)
                                    // Interleaved layout puts frame j's first-channel sample at j
                                    // * channelCount; with 2 channels and n = 4096, indices 0, 2,
                                    // …, 4094 give 2048 mono samples.
                                    for (j in mono.indices) mono[j] = pcmBuf[j * channelCount]
                                    chunks.add(mono)
                                }
                                // Counted in mono frames, matching the stored chunk length in both
                                // branches.
                                totalFrames += n / channelCount
                                if (frames == 0) break
                            }
                        }
                    }
                    // Each dequeued buffer is handed back without rendering so the codec can reuse
                    // it.
                    codec.releaseOutputBuffer(outIdx, false)
                    // End of stream is checked after the buffer's data was taken, since the final
                    // buffer may carry samples too.
                    if (bufInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        outputDone = true; break
                    }
                    // Once the cap is reached, draining stops and the outer loop condition ends
                    // decoding without waiting for end of stream.
                    if (totalFrames >= maxFrames) break
                    outTimeout = 0L
                }
            }

            // A stream that ends without any decoded samples yields null.
            if (totalFrames <= 0) return null
            // Length is clamped to the cap; e.g. cap 2,646,000 with 2,648,000 decoded gives
            // 2,646,000, and the copy loop drops the last 2,000 samples of the final chunk.
            val merged = ShortArray(minOf(totalFrames, maxFrames).toInt())
            var pos = 0
            for (c in chunks) {
                if (pos >= merged.size) break
                // Copies whole chunks until the final one, which is cut to the space left.
                val cl = minOf(c.size, merged.size - pos)
                c.copyInto(merged, pos, 0, cl)
                pos += cl
            }
            // Logged duration is mono sample count over sample rate, e.g. 1,323,000 samples at
            // 44100 Hz print 30.0.
            val durSec = String.format("%.1f", merged.size / sampleRate.toFloat())
            Logger.flow("音频解码 | ${sampleRate} Hz ${channelCount} 声道 → ${durSec} 秒")
            return merged to sampleRate
        } catch (e: Exception) {
            // Any exception from setup or decoding is logged with the Uri's last path segment and
            // becomes null; finally still runs.
            Logger.error("音频解码 | 打不开 ${uri.lastPathSegment}：${e.javaClass.simpleName} ${e.message}")
            return null
        } finally {
            // Each cleanup call is wrapped on its own so a failing stop, e.g. on a codec that was
            // never started, does not prevent the releases.
            runCatching { codec?.stop() }
            runCatching { codec?.release() }
            runCatching { extractor.release() }
        }
    }

    /**
     * 从 File 解码音频。
     */
    fun decodeAudioFromFile(file: File): Pair<ShortArray, Int>? {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            // Same pipeline as decodeAudioFromUri, opened from the absolute path instead of a
            // Context and Uri.
            extractor.setDataSource(file.absolutePath)
            val trackCount = extractor.trackCount
            var formatIdx = -1
            var format: MediaFormat? = null
            for (i in 0 until trackCount) {
                val f = runCatching { extractor.getTrackFormat(i) }.getOrNull() ?: continue
                val mime = f.getString(MediaFormat.KEY_MIME) ?: continue
                if (mime.startsWith("audio/")) {
                    formatIdx = i; format = f; break
                }
            }
            if (formatIdx < 0 || format == null) return null
            extractor.selectTrack(formatIdx)
            val mime = format.getString(MediaFormat.KEY_MIME) ?: return null
            val sampleRate = runCatching { format.getInteger(MediaFormat.KEY_SAMPLE_RATE) }
                .getOrDefault(24000)
            val channelCount = runCatching { format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) }
                .getOrDefault(1).coerceAtLeast(1)

            codec = MediaCodec.createDecoderByType(mime)
            codec.configure(format, null, null, 0)
            codec.start()

            val chunks = mutableListOf<ShortArray>()
            var totalFrames = 0L
            val bufInfo = MediaCodec.BufferInfo()
            var outputDone = false
            val timeoutUs = 10_000L
            // Same 60-second cap in mono frames, computed inline.
            val maxFrames = (60f * sampleRate).toLong()
            var pcmBuf = ShortArray(8192)
            var tryAgainCount = 0

            while (!outputDone && totalFrames < maxFrames) {
                val inIdx = codec.dequeueInputBuffer(timeoutUs)
                if (inIdx >= 0) {
                    val buf = codec.getInputBuffer(inIdx)
                    val size = if (buf == null) -1 else extractor.readSampleData(buf, 0)
                    if (size < 0) {
                        codec.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                    } else {
                        codec.queueInputBuffer(inIdx, 0, size, extractor.sampleTime, 0)
                        extractor.advance()
                    }
                }
                var outTimeout = timeoutUs
                while (true) {
                    val outIdx = codec.dequeueOutputBuffer(bufInfo, outTimeout)
                    if (outIdx == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        // 连续超过 100 次无输出视为解码失败
                        if (++tryAgainCount > 100) return null
                        break
                    }
                    if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        outTimeout = 0L
                        continue
                    }
                    if (outIdx < 0) break
                    tryAgainCount = 0
                    if (bufInfo.size > 0) {
                        val outBuf = codec.getOutputBuffer(outIdx)
                        if (outBuf != null) {
                            outBuf.position(bufInfo.offset)
                            outBuf.limit(bufInfo.offset + bufInfo.size)
                            val shortBuf = outBuf.asShortBuffer()
                            val n = shortBuf.remaining()
                            if (n > 0) {
                                if (pcmBuf.size < n) pcmBuf = ShortArray(n)
                                shortBuf.get(pcmBuf, 0, n)
                                val frames = if (channelCount == 1) n else n / channelCount * channelCount
                                if (channelCount == 1) {
                                    chunks.add(pcmBuf.copyOf(n))
                                } else {
                                    val mono = ShortArray(n / channelCount)
                                    for (j in mono.indices) mono[j] = pcmBuf[j * channelCount]
                                    chunks.add(mono)
                                }
                                totalFrames += n / channelCount
                                if (frames == 0) break
                            }
                        }
                    }
                    codec.releaseOutputBuffer(outIdx, false)
                    if (bufInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        outputDone = true; break
                    }
                    if (totalFrames >= maxFrames) break
                    outTimeout = 0L
                }
            }

            if (totalFrames <= 0) return null
            // As in the Uri variant, the merged length is clamped to the cap and the last chunk is
            // trimmed to fit.
            val merged = ShortArray(minOf(totalFrames, maxFrames).toInt())
            var pos = 0
            for (c in chunks) {
                if (pos >= merged.size) break
                val cl = minOf(c.size, merged.size - pos)
                c.copyInto(merged, pos, 0, cl)
                pos += cl
            }
            val durSec = String.format("%.1f", merged.size / sampleRate.toFloat())
            Logger.flow("音频解码 | ${sampleRate} Hz ${channelCount} 声道 → ${durSec} 秒")
            return merged to sampleRate
        } catch (e: Exception) {
            // Errors here name the file rather than a Uri segment.
            Logger.error("音频解码 | 打不开 ${file.name}：${e.javaClass.simpleName} ${e.message}")
            return null
        } finally {
            // Cleanup mirrors the Uri variant, each step guarded so one failure does not skip the
            // rest.
            runCatching { codec?.stop() }
            runCatching { codec?.release() }
            runCatching { extractor.release() }
        }
    }
}
