/*
 * Passes LocalDataTrackManager objects across the foreign boundary as 64-bit handles. The buffer
 * form is simply that handle written as one long.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

/**
 * @suppress
 * */
public object FfiConverterTypeLocalDataTrackManager: FfiConverter<LocalDataTrackManager, Long> {
    override fun lower(value: LocalDataTrackManager): Long = value.uniffiCloneHandle()

    override fun lift(value: Long): LocalDataTrackManager = LocalDataTrackManager(UniffiWithHandle, value)

    /**
     * read consumes exactly 8 bytes, the same amount write produces and allocationSize reports.
     */
    override fun read(buf: ByteBuffer): LocalDataTrackManager = lift(buf.getLong())

    override fun allocationSize(value: LocalDataTrackManager) = 8UL

    override fun write(value: LocalDataTrackManager, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
