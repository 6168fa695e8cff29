package io.livekit.uniffi

import java.nio.ByteBuffer

// The ffiConverter which transforms the Callbacks in to handles to pass to Rust.
public object FfiConverterTypeRemoteDataTrackManagerDelegate : FfiConverter<RemoteDataTrackManagerDelegate, Long> {
    internal val handleMap = UniffiHandleMap<RemoteDataTrackManagerDelegate>()

    /**
     * Rust-backed Impl objects pass their own handle. Any other Kotlin implementation is stored in
     * handleMap, and the handle returned by insert is passed instead.
     */
    override fun lower(value: RemoteDataTrackManagerDelegate): Long = if (value is RemoteDataTrackManagerDelegateImpl) {
            value.uniffiCloneHandle()
        } else {
            handleMap.insert(value)
        }

    // Even handles belong to Rust objects, odd handles to Kotlin callbacks in the handle map
    override fun lift(value: Long): RemoteDataTrackManagerDelegate = if ((value and 1L) == 0L) {
            RemoteDataTrackManagerDelegateImpl(UniffiWithHandle, value)
        } else {
            // The odd handle is taken out of handleMap with remove, not just looked up.
            handleMap.remove(value)
        }

    override fun read(buf: ByteBuffer): RemoteDataTrackManagerDelegate = lift(buf.getLong())

    override fun allocationSize(value: RemoteDataTrackManagerDelegate) = 8UL

    override fun write(value: RemoteDataTrackManagerDelegate, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
