/*
 * Encodes DataTrackOptions as name, then an optional schema id, then an optional frame encoding.
 * read, write and allocationSize all walk the fields in this one order.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeDataTrackOptions: FfiConverterRustBuffer<DataTrackOptions> {
    override fun read(buf: ByteBuffer): DataTrackOptions {
        return DataTrackOptions(
            FfiConverterString.read(buf),
            FfiConverterOptionalTypeDataTrackSchemaId.read(buf),
            FfiConverterOptionalTypeDataTrackFrameEncoding.read(buf),
        )
    }

    override fun allocationSize(value: DataTrackOptions): ULong {
        return (
            FfiConverterString.allocationSize(value.`name`) +
            FfiConverterOptionalTypeDataTrackSchemaId.allocationSize(value.`schema`) +
            FfiConverterOptionalTypeDataTrackFrameEncoding.allocationSize(value.`frameEncoding`)
        )
    }

    override fun write(value: DataTrackOptions, buf: ByteBuffer) {
        // Changing this order requires the same change in read, where the constructor arguments
        // are positional.
        FfiConverterString.write(value.`name`, buf)
        FfiConverterOptionalTypeDataTrackSchemaId.write(value.`schema`, buf)
        FfiConverterOptionalTypeDataTrackFrameEncoding.write(value.`frameEncoding`, buf)
    }
}
