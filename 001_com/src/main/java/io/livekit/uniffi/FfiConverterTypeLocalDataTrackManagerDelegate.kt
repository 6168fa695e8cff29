package io.livekit.uniffi

import java.nio.ByteBuffer

/**
 * Delegates cross as one Long handle. Even handles belong to Rust; odd ones index handleMap.
 */
object FfiConverterTypeLocalDataTrackManagerDelegate: FfiConverter<LocalDataTrackManagerDelegate, Long> {
    internal val handleMap = UniffiHandleMap<LocalDataTrackManagerDelegate>()

    override fun lower(value: LocalDataTrackManagerDelegate): Long {
        // An Impl already wraps a Rust handle, so it passes a cloned handle instead of a handleMap
        // entry.
        if (value is LocalDataTrackManagerDelegateImpl) {
            return value.uniffiCloneHandle()
        } else {
            return handleMap.insert(value)
        }
    }


    // Use this for lifting "foreign" trait implementations
    override fun lift(value: Long): LocalDataTrackManagerDelegate {
        // Low bit clear means a Rust handle. Remove means each stored foreign handle lifts only
        // once.
        if ((value and 1L) == 0L) {
            // Rust-generated handle, construct a new class that uses the handle to implement the
            // interface
            return LocalDataTrackManagerDelegateImpl(UniffiWithHandle, value)
        } else {
            // Foreign-generate handle, lookup the previously stored interface
            return handleMap.remove(value)
        }
    }

    override fun read(buf: ByteBuffer): LocalDataTrackManagerDelegate {
        return lift(buf.getLong())
    }

    /**
     * Always 8 bytes, the single Long handle.
     */
    override fun allocationSize(value: LocalDataTrackManagerDelegate): ULong = 8UL

    override fun write(value: LocalDataTrackManagerDelegate, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
