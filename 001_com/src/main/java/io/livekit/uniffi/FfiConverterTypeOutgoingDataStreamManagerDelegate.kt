package io.livekit.uniffi

import java.nio.ByteBuffer

/**
 * Delegates cross as one Long handle. Even handles belong to Rust; odd ones index handleMap.
 */
object FfiConverterTypeOutgoingDataStreamManagerDelegate: FfiConverter<OutgoingDataStreamManagerDelegate, Long> {
    internal val handleMap = UniffiHandleMap<OutgoingDataStreamManagerDelegate>()

    override fun lower(value: OutgoingDataStreamManagerDelegate): Long {
        // An Impl already wraps a Rust handle, so it passes a cloned handle instead of a handleMap
        // entry.
        if (value is OutgoingDataStreamManagerDelegateImpl) {
            return value.uniffiCloneHandle()
        } else {
            return handleMap.insert(value)
        }
    }


    // Use this for lifting "foreign" trait implementations
    override fun lift(value: Long): OutgoingDataStreamManagerDelegate {
        // Low bit clear means a Rust handle. Remove means each stored foreign handle lifts only
        // once.
        if ((value and 1L) == 0L) {
            // Rust-generated handle, construct a new class that uses the handle to implement the
            // interface
            return OutgoingDataStreamManagerDelegateImpl(UniffiWithHandle, value)
        } else {
            // Foreign-generate handle, lookup the previously stored interface
            return handleMap.remove(value)
        }
    }

    override fun read(buf: ByteBuffer): OutgoingDataStreamManagerDelegate {
        return lift(buf.getLong())
    }

    /**
     * Always 8 bytes, the single Long handle.
     */
    override fun allocationSize(value: OutgoingDataStreamManagerDelegate): ULong = 8UL

    override fun write(value: OutgoingDataStreamManagerDelegate, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
