package com.torrato.ddz

import android.media.MediaRecorder
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder
import java.io.File
import java.nio.ByteBuffer

/**
 * Stand-in for the phone's recorder hardware (the host's part of MediaRecorder under Robolectric, whose own recorder
 * writes no file): on stop it writes what a phone's recorder would for the time it ran — silence, as AAC-LC frames in
 * an MPEG-4 file (the format the app asks for), at the sampling rate, channels and bit rate the app set.
 */
@Implements(MediaRecorder::class)
class HostMediaRecorder : ShadowMediaRecorder() {
    private var startedAt = 0L

    @Implementation
    override fun start() {
        super.start()
        startedAt = SystemClock.elapsedRealtime()
    }

    @Implementation
    override fun stop() {
        super.stop()
        val path = outputPath ?: return
        val rate = audioSamplingRate.takeIf { it > 0 } ?: 8000
        val channels = audioChannels.coerceIn(1, 2)
        // One AAC frame holds 1024 samples.
        val frames = ((SystemClock.elapsedRealtime() - startedAt) * rate / 1024_000L).toInt()
        File(path).writeBytes(silentM4a(rate, channels, audioEncodingBitRate, frames))
    }

    private fun ints(vararg v: Int): ByteArray = ByteBuffer.allocate(4 * v.size).apply { v.forEach { putInt(it) } }.array()

    private fun box(type: String, vararg parts: ByteArray): ByteArray {
        val body = parts.fold(ByteArray(0)) { a, b -> a + b }
        return ints(8 + body.size) + type.toByteArray() + body
    }

    private fun silentM4a(rate: Int, channels: Int, bitRate: Int, frames: Int): ByteArray {
        // A silent raw AAC-LC frame: one channel element (SCE / CPE) with no spectral data, then END.
        val frame = if (channels == 1) byteArrayOf(0x01, 0x40, 0x20, 0x07)
                    else byteArrayOf(0x21, 0x10, 0x04, 0x60, 0x8C.toByte(), 0x1C)
        val rates = listOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350)
        val asc = (2 shl 11) or (rates.indexOf(rate).coerceAtLeast(0) shl 7) or (channels shl 3)
        val ms = (frames * 1024L * 1000 / rate).toInt()
        val matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)
        val ftyp = box("ftyp", "M4A ".toByteArray(), ints(0), "isomM4A mp42".toByteArray())
        val mdat = box("mdat", ByteArray(frame.size * frames) { frame[it % frame.size] })
        val esds = box("esds", ints(0), byteArrayOf(0x03, 25, 0, 0, 0, 0x04, 17, 0x40, 0x15, 0, 0, 0), ints(bitRate, bitRate),
            byteArrayOf(0x05, 2, (asc shr 8).toByte(), asc.toByte(), 0x06, 1, 0x02))
        val mp4a = box("mp4a", ByteArray(6), byteArrayOf(0, 1), ints(0, 0, (channels shl 16) or 16, 0, rate shl 16), esds)
        val stbl = box("stbl", box("stsd", ints(0, 1), mp4a), box("stts", ints(0, 1, frames, 1024)),
            box("stsc", ints(0, 1, 1, frames, 1)), box("stsz", ints(0, frame.size, frames)), box("stco", ints(0, 1, ftyp.size + 8)))
        val minf = box("minf", box("smhd", ints(0, 0)), box("dinf", box("dref", ints(0, 1), box("url ", ints(1)))), stbl)
        val mdia = box("mdia", box("mdhd", ints(0, 0, 0, rate, frames * 1024, 0x55C40000)),
            box("hdlr", ints(0, 0), "soun".toByteArray(), ints(0, 0, 0), "SoundHandler\u0000".toByteArray()), minf)
        val trak = box("trak", box("tkhd", ints(7, 0, 0, 1, 0, ms, 0, 0, 0, 0x01000000), matrix, ints(0, 0)), mdia)
        val moov = box("moov", box("mvhd", ints(0, 0, 0, 1000, ms, 0x10000, 0x01000000, 0, 0), matrix, ints(0, 0, 0, 0, 0, 0, 2)), trak)
        return ftyp + mdat + moov
    }
}
