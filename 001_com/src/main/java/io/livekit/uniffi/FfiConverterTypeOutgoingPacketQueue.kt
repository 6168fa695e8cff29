/*
 * Moves an OutgoingPacketQueue as one Long handle: write puts lower's 8-byte result into the
 * buffer, and read lifts the Long it reads.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

object FfiConverterTypeOutgoingPacketQueue: FfiConverter<OutgoingPacketQueue, Long> {

    override fun lower(value: OutgoingPacketQueue): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): OutgoingPacketQueue {
        // Each lift builds a new wrapper object around the handle it receives.
        return OutgoingPacketQueue(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer): OutgoingPacketQueue {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: OutgoingPacketQueue) = 8UL

    override fun write(value: OutgoingPacketQueue, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
