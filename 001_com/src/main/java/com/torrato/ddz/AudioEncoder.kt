package com.torrato.ddz

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Recorded PCM (mono 16-bit) and its sample rate: the clone recorder's result. */
class PcmChunk(val pcm: ShortArray, val rate: Int)

/** Loudness of a clone sample: the loud and floor frame levels in dB, the share of dips, usable or not. */
class LevelStats(val loudDb: Float, val floorDb: Float, val dipRatio: Float, val usable: Boolean)

/** TaskRunner kind 10's log figures: length in seconds, rms and peak as fractions of full scale, clipped share. */
class PcmLevel(val seconds: Float, val rms: Float, val peak: Float, val clipped: Float)

/** processClonePcm's log figures: peak and rms in dBFS, clipped share. */
class PcmMeasure(val peakDb: Float, val rmsDb: Float, val clipRatio: Float)

/**
 * PCM helpers of the voice clone and the backup engine: WAV parsing, resampling to the clone rate
 * (24 kHz), silence trim, gain, edge fades and level figures.
 */
object AudioEncoder {
    /** The rate clone samples are stored at (voices/clone.wav). */
    const val CLONE_RATE = 24000

    /** 16-bit PCM WAV (any channel count) → samples, rate and channels; null when not such a WAV. */
    fun parseWav(bytes: ByteArray): PcmResult? {
        if (bytes.size < 44) return null
        val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        if (String(bytes, 0, 4, Charsets.US_ASCII) != "RIFF" || String(bytes, 8, 4, Charsets.US_ASCII) != "WAVE") return null
        var pos = 12
        var channels = 0
        var rate = 0
        var bits = 0
        while (pos + 8 <= bytes.size) {
            val id = String(bytes, pos, 4, Charsets.US_ASCII)
            val len = b.getInt(pos + 4)
            val body = pos + 8
            if (len < 0) return null
            if (id == "fmt " && len >= 16) {
                if (b.getShort(body).toInt() != 1) return null
                channels = b.getShort(body + 2).toInt()
                rate = b.getInt(body + 4)
                bits = b.getShort(body + 14).toInt()
            } else if (id == "data") {
                if (bits != 16 || channels <= 0 || rate <= 0) return null
                val n = (minOf(len, bytes.size - body)) / 2
                val pcm = ShortArray(n) { i -> b.getShort(body + i * 2) }
                return PcmResult(pcm, rate, channels)
            }
            pos = body + len + (len and 1)
        }
        return null
    }

    /** Linear resampling of mono [pcm] from [rate] to [CLONE_RATE]. */
    fun resample(pcm: ShortArray, rate: Int): ShortArray {
        if (rate == CLONE_RATE || rate <= 0 || pcm.isEmpty()) return pcm
        val n = (pcm.size.toLong() * CLONE_RATE / rate).toInt()
        val step = rate.toDouble() / CLONE_RATE
        return ShortArray(n) { i ->
            val pos = i * step
            val j = pos.toInt().coerceAtMost(pcm.size - 1)
            val k = (j + 1).coerceAtMost(pcm.size - 1)
            val t = pos - j
            (pcm[j] * (1 - t) + pcm[k] * t).toInt().toShort()
        }
    }

    /** Cuts leading and trailing quiet (below about -40 dBFS), keeping 100 ms of margin at 24 kHz. */
    fun trimSilence(pcm: ShortArray): ShortArray {
        val threshold = 328
        val first = pcm.indexOfFirst { Math.abs(it.toInt()) > threshold }
        if (first < 0) return ShortArray(0)
        val last = pcm.indexOfLast { Math.abs(it.toInt()) > threshold }
        val margin = CLONE_RATE / 10
        return pcm.copyOfRange((first - margin).coerceAtLeast(0), (last + margin + 1).coerceAtMost(pcm.size))
    }

    /** Why the recording can't be a clone sample, or null when it can: too short, too quiet or clipped. */
    fun validate(pcm: ShortArray, rate: Int): String? {
        if (rate <= 0 || pcm.size < rate * 3) return "录得太短了，至少连续说三秒。"
        val lv = measureLevel(pcm, rate)
        if (lv.peak < 0.02f) return "几乎没录到声音。靠近麦克风一点，再说一次。"
        if (lv.clipped > 0.01f) return "声音太大，破音了。离麦克风远一点，用平常的音量再说一次。"
        return null
    }

    /** Scales the peak to about 90% of full scale, with at most [maxGain] times. */
    fun applyGain(pcm: ShortArray, maxGain: Float): ShortArray {
        var peak = 0
        for (v in pcm) peak = maxOf(peak, Math.abs(v.toInt()))
        if (peak == 0) return pcm
        val gain = minOf(maxGain, 0.9f * 32767f / peak)
        return ShortArray(pcm.size) { i -> (pcm[i] * gain).toInt().coerceIn(-32768, 32767).toShort() }
    }

    /** 10 ms linear fade in and out at 24 kHz. */
    fun fadeEdges(pcm: ShortArray): ShortArray {
        val out = pcm.copyOf()
        val n = minOf(CLONE_RATE / 100, out.size / 2)
        for (i in 0 until n) {
            val k = i.toFloat() / n
            out[i] = (out[i] * k).toInt().toShort()
            out[out.size - 1 - i] = (out[out.size - 1 - i] * k).toInt().toShort()
        }
        return out
    }

    fun measureLevel(pcm: ShortArray, rate: Int): PcmLevel {
        if (pcm.isEmpty()) return PcmLevel(0f, 0f, 0f, 0f)
        var sum = 0.0
        var peak = 0
        var clipped = 0
        for (v in pcm) {
            val a = Math.abs(v.toInt())
            sum += a.toDouble() * a
            if (a > peak) peak = a
            if (a >= 32700) clipped++
        }
        return PcmLevel(
            if (rate > 0) pcm.size.toFloat() / rate else 0f,
            (Math.sqrt(sum / pcm.size) / 32768.0).toFloat(),
            peak / 32768f,
            clipped.toFloat() / pcm.size,
        )
    }

    fun measure(pcm: ShortArray, rate: Int): PcmMeasure {
        val lv = measureLevel(pcm, rate)
        val db = { x: Float -> if (x <= 0f) -120f else (20 * Math.log10(x.toDouble())).toFloat() }
        return PcmMeasure(db(lv.peak), db(lv.rms), lv.clipped)
    }

    /** Makes a new recorded voice (我的声音) for the neural model [model]; its folder, or null when it can't be made. */
    fun createVoice(ctx: android.content.Context, model: String): File? = runCatching {
        val root = SpeechSettingsMenu.myVoiceRoot(ctx)
        val n = (root.listFiles()?.size ?: 0) + 1
        val dir = File(root, "v" + System.currentTimeMillis())
        if (!dir.mkdirs()) return null
        VoiceModelMeta("我的声音$n", model, emptyList(), System.currentTimeMillis()).save(dir)
        dir
    }.getOrNull()

    /** Makes [entry]'s merged recording the clone sample of the model in [modelDir]; "" or the reason it failed. */
    fun exportRefToModel(entry: PackEntry, modelDir: File): String {
        val ref = File(entry.dir, "ref.wav")
        if (!ref.isFile) return "这个声音还没学过，先录一段。"
        if (!modelDir.isDirectory) return "「${entry.meta.model}」这个模型还没下载，先在语音库里下载它。"
        return runCatching { ref.copyTo(File(modelDir, "voices/clone.wav"), true); "" }.getOrDefault("写不进去，可能是手机空间不够。")
    }
}

/** Writes mono 16-bit PCM as a WAV file (through a .tmp file, then renamed). */
object WavWriter {
    fun write(file: File, pcm: ShortArray, rate: Int) {
        file.parentFile?.mkdirs()
        val tmp = File(file.path + ".tmp")
        val data = pcm.size * 2
        val b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + data).put("WAVE".toByteArray())
        b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2)
            .putShort(2).putShort(16)
        b.put("data".toByteArray()).putInt(data)
        for (v in pcm) b.putShort(v)
        RandomAccessFile(tmp, "rw").use { it.setLength(0); it.write(b.array()) }
        if (!tmp.renameTo(file)) { tmp.copyTo(file, true); tmp.delete() }
    }
}

/** The backup engine's name for these helpers (FallbackSpeakTask). */
typealias VoiceAudioUtils = AudioEncoder

/** The clone recorder's state and the recording run (TaskRunner kind 10), kept in AudioUtils.kt. */
object CloneRecorder {
    var recordSession: ActiveSession?
        get() = com.torrato.ddz.recordSession
        set(v) { com.torrato.ddz.recordSession = v }

    /** Records until the session is stopped (or one minute); null when nothing usable was captured. */
    fun finishRecording(session: ActiveSession): PcmChunk? = recordPcmChunk(session)
}
