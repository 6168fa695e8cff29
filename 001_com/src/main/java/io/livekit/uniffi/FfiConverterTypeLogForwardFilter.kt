/*
 * Maps LogForwardFilter constants to a 4-byte Int equal to ordinal plus one, so the first constant
 * travels as 1.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

object FfiConverterTypeLogForwardFilter: FfiConverterRustBuffer<LogForwardFilter> {
    override fun read(buf: ByteBuffer) = try {
        // A tag of 0 or above the constant count falls out of range and is rethrown as a
        // RuntimeException.
        LogForwardFilter.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: LogForwardFilter) = 4UL

    override fun write(value: LogForwardFilter, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
