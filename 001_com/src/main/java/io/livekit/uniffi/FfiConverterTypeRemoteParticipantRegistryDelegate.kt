package io.livekit.uniffi

import java.nio.ByteBuffer

// The ffiConverter which transforms the Callbacks in to handles to pass to Rust.
public object FfiConverterTypeRemoteParticipantRegistryDelegate : FfiConverter<RemoteParticipantRegistryDelegate, Long> {
    internal val handleMap = UniffiHandleMap<RemoteParticipantRegistryDelegate>()

    /**
     * Rust-backed Impl objects pass their own handle. Any other Kotlin implementation is stored in
     * handleMap, and the handle returned by insert is passed instead.
     */
    override fun lower(value: RemoteParticipantRegistryDelegate): Long = if (value is RemoteParticipantRegistryDelegateImpl) {
            value.uniffiCloneHandle()
        } else {
            handleMap.insert(value)
        }

    // Even handles belong to Rust objects, odd handles to Kotlin callbacks in the handle map
    override fun lift(value: Long): RemoteParticipantRegistryDelegate = if ((value and 1L) == 0L) {
            RemoteParticipantRegistryDelegateImpl(UniffiWithHandle, value)
        } else {
            // The odd handle is taken out of handleMap with remove, not just looked up.
            handleMap.remove(value)
        }

    override fun read(buf: ByteBuffer): RemoteParticipantRegistryDelegate = lift(buf.getLong())

    /**
     * It is always one Long handle, 8 bytes, for both kinds.
     */
    override fun allocationSize(value: RemoteParticipantRegistryDelegate) = 8UL

    override fun write(value: RemoteParticipantRegistryDelegate, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
