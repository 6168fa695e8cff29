/*
 * Passes an OutgoingDataStreamManager across the boundary as a single Long handle, which takes 8
 * bytes in a buffer.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

object FfiConverterTypeOutgoingDataStreamManager: FfiConverter<OutgoingDataStreamManager, Long> {

    override fun lower(value: OutgoingDataStreamManager): Long {
        // Sends the uniffiCloneHandle result rather than a stored field, while lift wraps any
        // received handle in a new OutgoingDataStreamManager.
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): OutgoingDataStreamManager {
        return OutgoingDataStreamManager(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): OutgoingDataStreamManager {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: OutgoingDataStreamManager) = 8UL

    override fun write(value: OutgoingDataStreamManager, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
