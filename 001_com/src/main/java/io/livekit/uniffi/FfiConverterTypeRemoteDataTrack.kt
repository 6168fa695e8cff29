/*
 * Passes a RemoteDataTrack across the boundary as a 64-bit handle, stored in buffers as 8 bytes.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeRemoteDataTrack : FfiConverter<RemoteDataTrack, Long> {
    override fun lower(value: RemoteDataTrack): Long = value.uniffiCloneHandle()

    /**
     * Lifting wraps the received handle in a new RemoteDataTrack object.
     */
    override fun lift(value: Long): RemoteDataTrack = RemoteDataTrack(UniffiWithHandle, value)

    override fun read(buf: ByteBuffer): RemoteDataTrack = lift(buf.getLong())

    override fun allocationSize(value: RemoteDataTrack) = 8UL

    override fun write(value: RemoteDataTrack, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
