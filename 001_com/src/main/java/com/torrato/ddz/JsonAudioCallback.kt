package com.torrato.ddz

import android.util.SparseBooleanArray

import io.livekit.android.audio.AudioBufferCallback

import java.nio.ByteBuffer

/**
 * target's type depends on the constructor. Each method casts it to the type it expects, so
 * calling a method meant for another mode throws ClassCastException.
 */
class JsonAudioCallback : AudioBufferCallback {
    val target: Any
    var started: Boolean = false
    constructor() { target = android.util.SparseBooleanArray() }
    constructor(client: VoiceChatSession) { target = client; }
    constructor(discriminator: String, started: Boolean) { this.started = started; this.target = discriminator }
    constructor(writer: textio.TextBuffer) { target = writer; started = true; }
    /**
     * Keys may only be added before begin(), which sets started.
     */
    fun addKey(i: Int) { checks.StateChecks.checkState(!started); (target as android.util.SparseBooleanArray).append(i, true) }

    override fun onBuffer(buffer: ByteBuffer, audioFormat: Int, channelCount: Int, sampleRate: Int, bytesRead: Int, presentationTimeUs: Long): Long {
        // Only 16-bit PCM with data and a valid format is mixed. Everything else passes through
        // untouched.
        if (audioFormat == android.media.AudioFormat.ENCODING_PCM_16BIT && bytesRead > 0 && channelCount > 0 && sampleRate > 0) {
            // started logs the first mixed buffer only once, until reset().
            if (!started) {
                started = true
                (target as VoiceChatSession).logLine("实时语音 | 内录：混入回调已生效（fmt=$audioFormat ${sampleRate}Hz ${channelCount}ch 读 $bytesRead 字节/帧）")
            }
            val session = target as VoiceChatSession
            // Mixing errors are swallowed so one bad buffer cannot break capture.
            runCatching {
                session.mixCapturedAudio(buffer, channelCount, sampleRate, AppSettings.voiceSource == "sys", false)
            }
        }
        return presentationTimeUs
    }

    fun writeLong(l: Long) { (target as textio.TextBuffer).write(l.toString()) }
    fun writeByte(b: Byte) { (target as textio.TextBuffer).write(b.toLong().toString()) }
    fun writeChar(c: Char) {
        val writer = target as textio.TextBuffer
        // Capacity must be ensured before indexing chars directly.
        writer.ensureCapacity(writer.size, 1)
        (writer.chars as CharArray)[writer.size++] = c
    }
    fun reset() { started = false }
    fun writeInt(i: Int) { (target as textio.TextBuffer).write(i.toLong().toString()) }
    fun flush() {}
    fun writeString(v: String) { (target as textio.TextBuffer).write(v) }
    fun writeEscapedString(value: String) {
        val writer = target as textio.TextBuffer
        // Reserves the value plus two quotes, which is enough when nothing needs escaping.
        writer.ensureCapacity(writer.size, value.length + 2)
        val chars = writer.chars as CharArray
        val quoteAt = writer.size
        val first = quoteAt + 1
        chars[quoteAt] = '"'
        val length = value.length
        // The value is copied first, and escaping only rewrites from the first character that
        // needs it.
        value.toCharArray(chars, first, 0, length)
        val end = length + first
        var pos = first
        while (pos < end) {
            val c = chars[pos]
            val markers = escaping.EscapeTables.escapeMarkers
            // Characters past the table, or with marker 0, stay as copied.
            if (c.code >= markers.size || markers[c.code].toInt() == 0) {
                pos++
                continue
            }
            // From the first character that needs escaping on, rewrite the rest of the value with escapes.
            val remaining = value.length
            // Up to pos, output and input matched one to one, so pos - first is the value index.
            for (i in pos - first until remaining) {
                // Escapes grow the output, so capacity is checked for each character.
                writer.ensureCapacity(pos, 2)
                val ch = value[i]
                val table = escaping.EscapeTables.escapeMarkers
                if (ch.code < table.size) {
                    val marker = table[ch.code]
                    if (marker.toInt() != 0) {
                        // Marker 1 takes the full escape string. Any other nonzero marker writes a
                        // backslash followed by the marker's own character.
                        if (marker.toInt() == 1) {
                            val escaped = escaping.EscapeTables.escapeStrings[ch.code]!!
                            writer.ensureCapacity(pos, escaped.length)
                            escaped.toCharArray(writer.chars as CharArray, pos, 0, escaped.length)
                            pos += escaped.length
                            writer.size = pos
                            continue
                        }
                        val buf = writer.chars as CharArray
                        buf[pos] = '\\'
                        buf[pos + 1] = marker.toInt().toChar()
                        pos += 2
                        writer.size = pos
                        continue
                    }
                }
                (writer.chars as CharArray)[pos] = ch
                pos++
            }
            writer.ensureCapacity(pos, 1)
            (writer.chars as CharArray)[pos] = '"'
            writer.size = pos + 1
            return
        }
        // Fast path: nothing needed escaping, so the closing quote goes straight after the copy.
        chars[end] = '"'
        writer.size = end + 1
    }
    /**
     * Can be called only once. After it, addKey fails its state check.
     */
    fun begin(): TrackTypes.TypeFlags { checks.StateChecks.checkState(!started); started = true; return TrackTypes.TypeFlags(target as android.util.SparseBooleanArray) }
    fun finish() {}
    fun start() { started = true }
    fun writeShort(s: Short) { (target as textio.TextBuffer).write(s.toLong().toString()) }
}
