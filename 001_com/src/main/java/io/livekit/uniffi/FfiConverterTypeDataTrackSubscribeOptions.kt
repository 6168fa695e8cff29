/*
 * Serializes DataTrackSubscribeOptions, a record holding only bufferSize, by delegating each step
 * to the unsigned-int converter.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

/**
 * @suppress
 * */
public object FfiConverterTypeDataTrackSubscribeOptions: FfiConverterRustBuffer<DataTrackSubscribeOptions> {
    /**
     * read, allocationSize and write must agree on the field layout, which here is a single
     * unsigned int and nothing else.
     */
    override fun read(buf: ByteBuffer): DataTrackSubscribeOptions = DataTrackSubscribeOptions(
        FfiConverterUInt.read(buf),
        )

    override fun allocationSize(value: DataTrackSubscribeOptions) = (
            FfiConverterUInt.allocationSize(value.`bufferSize`)
    )

    override fun write(value: DataTrackSubscribeOptions, buf: ByteBuffer) {
        FfiConverterUInt.write(value.`bufferSize`, buf)
    }
}
