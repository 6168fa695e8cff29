/*
 * Passes a RemoteDataTrackManager across the boundary as a 64-bit handle, stored in buffers as 8
 * bytes.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeRemoteDataTrackManager : FfiConverter<RemoteDataTrackManager, Long> {
    override fun lower(value: RemoteDataTrackManager): Long = value.uniffiCloneHandle()

    override fun lift(value: Long): RemoteDataTrackManager = RemoteDataTrackManager(UniffiWithHandle, value)

    override fun read(buf: ByteBuffer): RemoteDataTrackManager = lift(buf.getLong())

    /**
     * The size is fixed at 8 bytes, matching the single getLong in read and putLong in write.
     */
    override fun allocationSize(value: RemoteDataTrackManager) = 8UL

    override fun write(value: RemoteDataTrackManager, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
