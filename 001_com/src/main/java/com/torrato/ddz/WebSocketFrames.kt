package com.torrato.ddz

import java.security.SecureRandom

object WebSocketFrames {
    val random = SecureRandom()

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
