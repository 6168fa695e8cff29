/*
 * Passes a ByteStreamReader as a Long handle. lower clones the object's handle, lift wraps a
 * handle in a new ByteStreamReader, and read and write store the handle as 8 bytes.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeByteStreamReader : FfiConverter<ByteStreamReader, Long> {
    override fun lower(value: ByteStreamReader): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): ByteStreamReader {
        return ByteStreamReader(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): ByteStreamReader {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: ByteStreamReader) = 8UL

    override fun write(value: ByteStreamReader, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
