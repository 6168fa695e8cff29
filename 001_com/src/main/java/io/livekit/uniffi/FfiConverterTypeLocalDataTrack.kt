/*
 * Converts LocalDataTrack objects to and from 64-bit handles, reading and writing them as single
 * 8-byte longs.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

/**
 * @suppress
 * */
public object FfiConverterTypeLocalDataTrack: FfiConverter<LocalDataTrack, Long> {
    /**
     * The handle passed out comes from uniffiCloneHandle on the value.
     */
    override fun lower(value: LocalDataTrack): Long = value.uniffiCloneHandle()

    override fun lift(value: Long): LocalDataTrack = LocalDataTrack(UniffiWithHandle, value)

    override fun read(buf: ByteBuffer): LocalDataTrack = lift(buf.getLong())

    override fun allocationSize(value: LocalDataTrack) = 8UL

    override fun write(value: LocalDataTrack, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
