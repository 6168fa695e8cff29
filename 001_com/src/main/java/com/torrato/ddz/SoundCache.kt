/*
 * Decodes a sound from a file or an asset into 16-bit PCM, boosts it, and caches it as a WAV file
 * under cacheDir/sfxboost, named by its sound key. preloadAsync is the entry point. It skips keys
 * that failed, are pending or are already cached, stops adding once the directory holds 80
 * entries, marks the key pending and starts a named thread running AudioPrepareTask.
 * decodeAudioToWav drives the decode through decodeTrack and writes the RIFF header and samples
 * itself. The concurrent map and sets form an in-memory index that several threads share, and
 * getCachedFile checks that index before it touches the disk.
 */
package com.torrato.ddz

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Collections

object SoundCache {
    // “增强 + 缓存素材” 的内存索引：sound key -> wav 文件
    val cachedFiles = java.util.concurrent.ConcurrentHashMap<String, File>()
    /**
     * preloadAsync adds a key here before it starts the background thread, so the key counts as in
     * flight from then on.
     */
    val pendingKeys: MutableSet<String> =
        Collections.newSetFromMap(java.util.concurrent.ConcurrentHashMap())
    val failedKeys: MutableSet<String> =
        Collections.newSetFromMap(java.util.concurrent.ConcurrentHashMap())
    /**
     * Once a key is recorded here, getCachedFile returns null for it without checking the disk,
     * even if the file appears later, as long as the key stays in this set.
     */
    val missingKeys: MutableSet<String> =
        Collections.newSetFromMap(java.util.concurrent.ConcurrentHashMap())

    /**
     * Returns null when no audio track or no samples are decoded. Exceptions from openFd,
     * setDataSource, the codec or the file write reach the caller, and the extractor is released
     * first.
     */
    fun decodeAudioToWav(ctx: Context, key: String, file: File?, assetPath: String): File? {
        // 离线解码 -> 增强音量 -> 写成 16-bit PCM WAV，存入缓存
        val extractor = MediaExtractor()
        var src: Triple<Int, Int, ShortArray>? = null
        try {
            // A non-null file takes precedence, and assetPath is read only when file is null.
            if (file != null) extractor.setDataSource(file.absolutePath)
            else ctx.assets.openFd(assetPath).use { afd ->
                // 用 openFd 按 offset/length 把 asset 交给 extractor
                extractor.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            }
            src = decodeTrack(extractor)
        } finally {
            // Release failures are swallowed so that they cannot replace a decode exception or
            // result.
            runCatching { extractor.release() }
        }
        val s = src ?: return null

        val out = getBoostFile(ctx, key)
        out.parentFile?.mkdirs()
        val dstRate = s.first
        val dstCh = s.second
        val pcm = s.third
        // 写 16-bit PCM WAV
        val dataLen = pcm.size * 2
        // The buffer is sized for the 44-byte header plus the data. For example, 1000 samples give
        // a dataLen of 2000 and a 2044-byte file.
        val bout = ByteArrayOutputStream(44 + dataLen)
        bout.write("RIFF".toByteArray())
        // The RIFF size excludes its own 8-byte header: 4 bytes for WAVE, 24 for the fmt chunk and
        // 8 for the data chunk header give 36 + dataLen.
        writeInt(bout, 36 + dataLen)
        bout.write("WAVE".toByteArray())
        bout.write("fmt ".toByteArray())
        writeInt(bout, 16)
        writeShort(bout, 1) // PCM
        writeShort(bout, dstCh)
        writeInt(bout, dstRate)
        // The byte rate is rate × channels × 2. For example, 44100 Hz stereo gives 176400, and the
        // block align that follows gives 4.
        writeInt(bout, dstRate * dstCh * 2)
        writeShort(bout, dstCh * 2)
        writeShort(bout, 16)
        bout.write("data".toByteArray())
        writeInt(bout, dataLen)
        // 写 PCM
        for (v in pcm) {
            // Samples are written little-endian, low byte first, to match writeShort.
            bout.write(v.toInt() and 0xFF)
            bout.write((v.toInt() shr 8) and 0xFF)
        }
        out.writeBytes(bout.toByteArray())
        // The same 64-byte threshold is used in getCachedFile. Because the header alone is 44
        // bytes, the file needs at least 11 samples to count.
        return if (out.length() > 64L) out else null
    }

    // 小端写入 16 位
    fun writeShort(stream: ByteArrayOutputStream, i: Int) {
        stream.write(i and 0xFF)
        stream.write((i shr 8) and 0xFF)
    }

    // 小端写入 32 位
    fun writeInt(stream: ByteArrayOutputStream, i: Int) {
        stream.write(i and 0xFF)
        stream.write((i shr 8) and 0xFF)
        stream.write((i shr 16) and 0xFF)
        stream.write((i shr 24) and 0xFF)
    }

    /**
     * Decodes the first track whose MIME type starts with audio/ and returns its output sample
     * rate, its channel count and the boosted 16-bit samples, or null if there is no audio track,
     * no output, or an invalid rate or channel count.
     */
    private fun decodeTrack(extractor: MediaExtractor): Triple<Int, Int, ShortArray>? {
        var trackIdx = -1
        var format: MediaFormat? = null
        for (i in 0 until extractor.trackCount) {
            val f = extractor.getTrackFormat(i)
            val mime = f.getString(MediaFormat.KEY_MIME) ?: continue
            if (mime.startsWith("audio/")) {
                trackIdx = i
                format = f
                break
            }
        }
        val idx = trackIdx
        val fmt = format ?: return null
        if (idx < 0) return null
        extractor.selectTrack(idx)
        val mime = fmt.getString(MediaFormat.KEY_MIME) ?: ""
        val codec = MediaCodec.createDecoderByType(mime)
        var outSampleRate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        var outChannels = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        // PCM 格式：不同设备/编码会输出不同 pcm-encoding（PCM_16BIT / FLOAT）
        // 在 INFO_OUTPUT_FORMAT_CHANGED 后刷新
        var isPcmFloat = false
        val pcmOut = ByteArrayOutputStream(65536)
        try {
            codec.configure(fmt, null, null, 0)
            codec.start()
            val timeoutUs = 10_000L
            val info = MediaCodec.BufferInfo()
            var sawInputEOS = false
            var sawOutputEOS = false
            var loops = 0
            // The loop stops at output EOS or after 4000 passes, whichever comes first. Each pass
            // can wait up to twice 10 ms, so a stalled decoder is abandoned after roughly 80 s and
            // keeps whatever PCM it has gathered.
            while (!sawOutputEOS && loops < 4_000) {
                loops++
                if (!sawInputEOS) {
                    val inIndex = codec.dequeueInputBuffer(timeoutUs)
                    if (inIndex >= 0) {
                        val inBuf = codec.getInputBuffer(inIndex)
                        // A missing input buffer is treated like end of input.
                        val size = inBuf?.let { extractor.readSampleData(it, 0) } ?: -1
                        // readSampleData returns a negative size at the end of the stream. An
                        // empty buffer flagged END_OF_STREAM is then queued once, and no more
                        // input is fed.
                        if (size < 0) {
                            codec.queueInputBuffer(
                                inIndex,
                                0,
                                0,
                                0,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM
                            )
                            sawInputEOS = true
                        } else {
                            codec.queueInputBuffer(inIndex, 0, size, extractor.sampleTime, 0)
                            // The extractor advances only after a sample is queued, so the next
                            // free input buffer receives the next sample.
                            extractor.advance()
                        }
                    }
                }
                val outIndex = codec.dequeueOutputBuffer(info, timeoutUs)
                when {
                    // The decoder's real output format can differ from the container's. Each value
                    // keeps its previous setting when the key is absent, and isPcmFloat stays
                    // false if no encoding is reported.
                    outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val out = codec.outputFormat
                        outSampleRate = runCatching {
                            out.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        }.getOrElse { outSampleRate }
                        outChannels = runCatching {
                            out.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        }.getOrElse { outChannels }
                        runCatching {
                            isPcmFloat = out.getInteger(MediaFormat.KEY_PCM_ENCODING) == AudioFormat.ENCODING_PCM_FLOAT
                        }
                    }

                    outIndex >= 0 -> {
                        val outBuf = codec.getOutputBuffer(outIndex)
                        // Empty buffers, such as a bare EOS marker, add no bytes but are still
                        // released.
                        if (outBuf != null && info.size > 0) {
                            val chunk = ByteArray(info.size)
                            outBuf.position(info.offset)
                            outBuf.get(chunk)
                            pcmOut.write(chunk)
                        }
                        codec.releaseOutputBuffer(outIndex, false)
                        if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                            sawOutputEOS = true
                    }
                }
            }
        } finally {
            runCatching { codec.stop() }
            runCatching { codec.release() }
        }
        val bytes = pcmOut.toByteArray()
        if (bytes.isEmpty()) return null
        // 默认 16-bit PCM；若编码格式变为 FLOAT，则转为 short
        val out: ShortArray = if (isPcmFloat) {
            ShortArray(bytes.size / 4) { i ->
                val bits =
                    (bytes[i * 4 + 0].toInt() and 0xFF) or
                            ((bytes[i * 4 + 1].toInt() and 0xFF) shl 8) or
                            ((bytes[i * 4 + 2].toInt() and 0xFF) shl 16) or
                            ((bytes[i * 4 + 3].toInt() and 0xFF) shl 24)
                val f = java.lang.Float.intBitsToFloat(bits).coerceIn(-1f, 1f)
                (f * Short.MAX_VALUE.toFloat()).toInt().toShort()
            }
        } else {
            // The high byte keeps its sign, so bytes 0x00 followed by 0xFF give -256. Integer
            // division drops a trailing odd byte.
            ShortArray(bytes.size / 2) { i ->
                val lo = bytes[i * 2 + 0].toInt() and 0xFF
                val hi = bytes[i * 2 + 1].toInt()
                ((hi shl 8) or lo).toShort()
            }
        }
        if (out.isEmpty()) return null
        if (outSampleRate <= 0 || outChannels <= 0) return null
        return Triple(outSampleRate, outChannels, applySoftClip(out, 1.44f))
    }

    // --- “增强 + 缓存素材”的运行期预解码 ---

    fun preloadAsync(ctx: Context, key: String, file: File?, assetPath: String, onReady: (String) -> Unit) {
        // A key in failedKeys is never retried here, and onReady is not called for it.
        if (key in failedKeys) return
        // 防止同一素材重复预解码
        if (key in pendingKeys) return
        // A cache hit calls onReady on the caller's thread, before this method returns.
        if (getCachedFile(ctx, key) != null) {
            onReady(key)
            return
        }
        // 防止缓存无限膨胀：超过上限就暂停预解码
        val cacheCount = File(ctx.cacheDir, "sfxboost").list()?.size ?: 0
        if (cacheCount >= 80) return
        // add returns false if another caller inserted the key after the check above, so only one
        // thread starts for a given key.
        if (!pendingKeys.add(key)) return
        // capture applicationContext for background thread
        val appCtx = ctx.applicationContext
        Thread(
            AudioPrepareTask(appCtx, key, file, assetPath, onReady),
            "sfx-boost"
        ).start()
    }

    /** 若有现成的增强缓存则返回；否则返回 null。 */
    fun getCachedFile(ctx: Context, key: String): File? {
        // A mapped entry that is no longer a file returns null and skips the disk and missing
        // checks.
        cachedFiles[key]?.let {
            return if (it.isFile) it else null
        }
        if (key in missingKeys) return null
        val bf = getBoostFile(ctx, key)
        // A file of 64 bytes or less is treated as absent and leads to the key being recorded as
        // missing.
        if (bf.isFile && bf.length() > 64L) {
            cachedFiles[key] = bf
            return bf
        }
        missingKeys.add(key)
        return null
    }

    /**
     * Maps a key to cacheDir/sfxboost/<key>.boost.wav and replaces both kinds of slash with
     * underscores, so the key stays a single file name. For example, ui/click becomes
     * ui_click.boost.wav.
     */
    fun getBoostFile(ctx: Context, key: String): File {
        val safe = (key.replace('/', '_').replace('\\', '_') + ".boost.wav")
        val dir = File(ctx.cacheDir, "sfxboost")
        return File(dir, safe)
    }
}
