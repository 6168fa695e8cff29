package io.livekit.uniffi

import java.nio.ByteBuffer

/**
 * @suppress
 * */
public object FfiConverterTypeIncomingDataStreamManagerDelegate: FfiConverter<IncomingDataStreamManagerDelegate, Long> {
    /**
     * This map holds Kotlin implementations lowered across the boundary, keyed by the Long that
     * insert returns.
     */
    internal val handleMap = UniffiHandleMap<IncomingDataStreamManagerDelegate>()

    override fun lower(value: IncomingDataStreamManagerDelegate): Long {
        return if (value is IncomingDataStreamManagerDelegateImpl) {
            // Rust-generated implementation, use the handle:
            value.uniffiCloneHandle()
        } else {
            // Kotlin implementation, lower into a handle:
            handleMap.insert(value)
        }
    }

    override fun lift(value: Long): IncomingDataStreamManagerDelegate {
        // Handles with the low bit clear are treated as Rust-generated. A set low bit means the
        // handle is a handleMap entry.
        return if ((value and 1.toLong()) == 0.toLong()) {
            // Rust-generated handle, construct a new class that
            // uses the handle to implement the interface:
            IncomingDataStreamManagerDelegateImpl(UniffiWithHandle, value)
        } else {
            // Kotlin-generated handle, get the object from the handle map
            handleMap.remove(value)
        }
    }

    override fun read(buf: ByteBuffer): IncomingDataStreamManagerDelegate = lift(buf.getLong())

    override fun allocationSize(value: IncomingDataStreamManagerDelegate) = 8UL

    override fun write(value: IncomingDataStreamManagerDelegate, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
