/*
 * Encodes LogForwardLevel as a 4-byte Int tag of ordinal plus one and decodes it by subtracting
 * one.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

object FfiConverterTypeLogForwardLevel: FfiConverterRustBuffer<LogForwardLevel> {
    override fun read(buf: ByteBuffer) = try {
        // For example, tag 1 yields the first constant, while tag 0 indexes -1 and ends in a
        // RuntimeException.
        LogForwardLevel.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: LogForwardLevel) = 4UL

    override fun write(value: LogForwardLevel, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
