/*
 * Passes a ByteStreamWriter as a Long handle. lower clones the object's handle, lift wraps a
 * handle in a new ByteStreamWriter, and read and write store the handle as 8 bytes.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeByteStreamWriter : FfiConverter<ByteStreamWriter, Long> {
    override fun lower(value: ByteStreamWriter): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): ByteStreamWriter {
        return ByteStreamWriter(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): ByteStreamWriter {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: ByteStreamWriter) = 8UL

    override fun write(value: ByteStreamWriter, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
