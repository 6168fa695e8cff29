/*
 * Moves IncomingDataStreamManager objects across the foreign boundary as 64-bit handles. lower
 * hands over the value from uniffiCloneHandle, and lift wraps a received handle in a fresh object.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

/**
 * @suppress
 * */
public object FfiConverterTypeIncomingDataStreamManager: FfiConverter<IncomingDataStreamManager, Long> {
    override fun lower(value: IncomingDataStreamManager): Long = value.uniffiCloneHandle()

    override fun lift(value: Long): IncomingDataStreamManager = IncomingDataStreamManager(UniffiWithHandle, value)

    /**
     * A buffered entry is exactly one long, matching the 8 bytes from allocationSize.
     */
    override fun read(buf: ByteBuffer): IncomingDataStreamManager = lift(buf.getLong())

    override fun allocationSize(value: IncomingDataStreamManager) = 8UL

    override fun write(value: IncomingDataStreamManager, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
