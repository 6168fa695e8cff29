/*
 * Encodes OperationType as a 4-byte Int of ordinal plus one and decodes it by subtracting one.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

object FfiConverterTypeOperationType: FfiConverterRustBuffer<OperationType> {
    override fun read(buf: ByteBuffer) = try {
        // An out-of-range tag, such as 0, is rethrown as a RuntimeException.
        OperationType.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: OperationType) = 4UL

    override fun write(value: OperationType, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
