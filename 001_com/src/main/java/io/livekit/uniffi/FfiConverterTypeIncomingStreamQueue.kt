/*
 * Maps IncomingStreamQueue objects to and from a 64-bit handle, storing that handle in a buffer as
 * one 8-byte long.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

/**
 * @suppress
 * */
public object FfiConverterTypeIncomingStreamQueue: FfiConverter<IncomingStreamQueue, Long> {
    override fun lower(value: IncomingStreamQueue): Long = value.uniffiCloneHandle()

    /**
     * This constructs a new wrapper for each call; nothing is looked up or cached.
     */
    override fun lift(value: Long): IncomingStreamQueue = IncomingStreamQueue(UniffiWithHandle, value)

    override fun read(buf: ByteBuffer): IncomingStreamQueue = lift(buf.getLong())

    override fun allocationSize(value: IncomingStreamQueue) = 8UL

    override fun write(value: IncomingStreamQueue, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
