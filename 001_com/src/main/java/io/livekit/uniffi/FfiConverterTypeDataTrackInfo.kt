/*
 * Encodes a DataTrackInfo as its fields in a fixed order: sid, name, the E2EE flag, an optional
 * schema id and an optional frame encoding. Each field is delegated to its own converter, and read
 * rebuilds the object positionally in that same order.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeDataTrackInfo: FfiConverterRustBuffer<DataTrackInfo> {
    override fun read(buf: ByteBuffer): DataTrackInfo {
        // Both strings are read by the same converter and passed positionally, so the first
        // becomes sid and the second becomes name. Swapping the write order would silently
        // exchange them.
        return DataTrackInfo(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalTypeDataTrackSchemaId.read(buf),
            FfiConverterOptionalTypeDataTrackFrameEncoding.read(buf),
        )
    }

    /**
     * The total is simply the sum of each field converter's size, so it holds exactly as long as
     * write emits those same five fields.
     */
    override fun allocationSize(value: DataTrackInfo): ULong {
        return (
            FfiConverterString.allocationSize(value.`sid`) +
            FfiConverterString.allocationSize(value.`name`) +
            FfiConverterBoolean.allocationSize(value.`usesE2ee`) +
            FfiConverterOptionalTypeDataTrackSchemaId.allocationSize(value.`schema`) +
            FfiConverterOptionalTypeDataTrackFrameEncoding.allocationSize(value.`frameEncoding`)
        )
    }

    override fun write(value: DataTrackInfo, buf: ByteBuffer) {
        FfiConverterString.write(value.`sid`, buf)
        FfiConverterString.write(value.`name`, buf)
        FfiConverterBoolean.write(value.`usesE2ee`, buf)
        FfiConverterOptionalTypeDataTrackSchemaId.write(value.`schema`, buf)
        FfiConverterOptionalTypeDataTrackFrameEncoding.write(value.`frameEncoding`, buf)
    }
}
