/*
 * Serializes RemoteDataTrackPipelineOptions as its maxPartialFrames value alone, handing that
 * unsigned int to FfiConverterUInt.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeRemoteDataTrackPipelineOptions : FfiConverterRustBuffer<RemoteDataTrackPipelineOptions> {
    override fun read(buf: ByteBuffer): RemoteDataTrackPipelineOptions = RemoteDataTrackPipelineOptions(
        FfiConverterUInt.read(buf),
    )

    /**
     * With one field, the size is that field's size; a new field needs read, write and this sum
     * changed together.
     */
    override fun allocationSize(value: RemoteDataTrackPipelineOptions): ULong = (
        FfiConverterUInt.allocationSize(value.`maxPartialFrames`)
        )

    override fun write(value: RemoteDataTrackPipelineOptions, buf: ByteBuffer) {
        FfiConverterUInt.write(value.`maxPartialFrames`, buf)
    }
}
