/*
 * Converts DataTrackStream objects to and from a 64-bit handle; read and write route through lift
 * and lower, so each buffer entry is one 8-byte long.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

/**
 * @suppress
 * */
public object FfiConverterTypeDataTrackStream: FfiConverter<DataTrackStream, Long> {
    override fun lower(value: DataTrackStream): Long = value.uniffiCloneHandle()

    /**
     * Every call builds a new wrapper, so lifting one handle twice gives two distinct Kotlin
     * objects.
     */
    override fun lift(value: Long): DataTrackStream = DataTrackStream(UniffiWithHandle, value)

    override fun read(buf: ByteBuffer): DataTrackStream = lift(buf.getLong())

    override fun allocationSize(value: DataTrackStream) = 8UL

    override fun write(value: DataTrackStream, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
