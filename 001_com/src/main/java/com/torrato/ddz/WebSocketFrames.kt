package com.torrato.ddz

import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.security.SecureRandom

object WebSocketFrames {
    val random = SecureRandom()

    /** One frame read off the wire: FIN flag, opcode and the unmasked payload. */
    class Frame(val fin: Boolean, val opcode: Int, val payload: ByteArray)

    /** A text line as a masked client text frame (the heartbeat's name for encodeText). */
    fun encodeFrame(text: String): ByteArray = encodeText(text)

    /** A masked client control frame: 8 close, 9 ping, 10 pong. */
    fun encodeControl(opcode: Int, payload: ByteArray): ByteArray {
        val mask = ByteArray(4)
        random.nextBytes(mask)
        return frame(payload, mask, opcode)
    }

    /**
     * Reads one frame, blocking until it is complete. Server frames come unmasked, but a mask is
     * honoured if one is set. Throws EOFException when the stream ends mid-frame.
     */
    fun readFrame(input: InputStream): Frame {
        val b0 = readByte(input)
        val b1 = readByte(input)
        val masked = (b1 and 0x80) != 0
        var len = (b1 and 0x7f).toLong()
        if (len == 126L) {
            len = ((readByte(input) shl 8) or readByte(input)).toLong()
        } else if (len == 127L) {
            len = 0L
            for (i in 0 until 8) len = (len shl 8) or readByte(input).toLong()
        }
        // 16 MB is far beyond any line this link carries; a larger length means a broken stream.
        if (len < 0 || len > 16L * 1024 * 1024) throw IOException("实时通道收到的帧长度不对：$len")
        val mask = if (masked) ByteArray(4).also { readFully(input, it) } else null
        val payload = ByteArray(len.toInt())
        readFully(input, payload)
        if (mask != null) {
            for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i and 3].toInt()).toByte()
        }
        return Frame((b0 and 0x80) != 0, b0 and 0x0f, payload)
    }

    private fun readByte(input: InputStream): Int {
        val b = input.read()
        if (b < 0) throw EOFException("实时通道被对方关了")
        return b
    }

    private fun readFully(input: InputStream, buf: ByteArray) {
        var off = 0
        while (off < buf.size) {
            val n = input.read(buf, off, buf.size - off)
            if (n < 0) throw EOFException("实时通道被对方关了")
            off += n
        }
    }

    fun encodeText(text: String): ByteArray {
        val mask = ByteArray(4)
        // A fresh random 4-byte mask is drawn for each frame, as WebSocket requires for frames a
        // client sends.
        random.nextBytes(mask)
        // opcode 1: text frame
        return frame(text.toByteArray(Charsets.UTF_8), mask, 1)
    }

    fun frame(payload: ByteArray, mask: ByteArray, opcode: Int): ByteArray {
        // A mask of any size other than 4 sends the payload unmasked, with the mask bit clear and
        // no key in the header.
        val hasMask = mask.size == 4
        // A 300-byte masked payload gets 2 + 2 + 4 = 8 header bytes.
        val lengthBytes = when {
            payload.size < 126 -> 0
            payload.size < 65536 -> 2
            else -> 8
        }
        val headerSize = 2 + lengthBytes + if (hasMask) 4 else 0
        val frame = ByteArray(headerSize + payload.size)
        var offset = 0
        // 0x80 is FIN, so every frame goes out as a whole, unfragmented message.
        frame[offset++] = (0x80 or opcode).toByte()
        when {
            payload.size < 126 -> frame[offset++] = ((if (hasMask) 0x80 else 0) or payload.size).toByte()
            payload.size < 65536 -> {
                frame[offset++] = ((if (hasMask) 0x80 else 0) or 126).toByte()
                frame[offset++] = (payload.size ushr 8).toByte()
                frame[offset++] = payload.size.toByte()
            }
            else -> {
                frame[offset++] = ((if (hasMask) 0x80 else 0) or 127).toByte()
                for (shift in 56 downTo 0 step 8) {
                    frame[offset++] = ((payload.size.toLong() ushr shift) and 0xffL).toByte()
                }
            }
        }
        if (hasMask) {
            mask.copyInto(frame, offset, 0, 4)
            offset += 4
        }

        // Byte i is XORed with mask[i mod 4].
        for (i in payload.indices) {
            frame[offset + i] = if (hasMask) {
                (payload[i].toInt() xor (mask[i and 3].toInt() and 0xff)).toByte()
            } else {
                payload[i]
            }
        }
        return frame
    }
}
