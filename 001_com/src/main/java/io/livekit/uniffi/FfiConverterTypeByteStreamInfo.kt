/*
 * Converts ByteStreamInfo to and from a ByteBuffer by handing each of its eight fields, in a fixed
 * order, to that field's own converter. The bytes carry no field tags and are consumed one after
 * another, so read, write and allocationSize must list the fields in the same order. Reordering
 * one of them without the others shifts every later field.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeByteStreamInfo : FfiConverterRustBuffer<ByteStreamInfo> {
    override fun read(buf: ByteBuffer): ByteStreamInfo {
        // Kotlin evaluates named arguments in the order they are written, so this list fixes the
        // read order and must mirror write field for field.
        return ByteStreamInfo(
            id = FfiConverterString.read(buf),
            topic = FfiConverterString.read(buf),
            timestampMs = FfiConverterLong.read(buf),
            totalLength = FfiConverterOptionalULong.read(buf),
            attributes = FfiConverterMapStringString.read(buf),
            mimeType = FfiConverterString.read(buf),
            name = FfiConverterString.read(buf),
            encryptionType = FfiConverterTypeEncryptionType.read(buf),
        )
    }

    override fun write(value: ByteStreamInfo, buf: ByteBuffer) {
        FfiConverterString.write(value.id, buf)
        FfiConverterString.write(value.topic, buf)
        FfiConverterLong.write(value.timestampMs, buf)
        FfiConverterOptionalULong.write(value.totalLength, buf)
        FfiConverterMapStringString.write(value.attributes, buf)
        FfiConverterString.write(value.mimeType, buf)
        FfiConverterString.write(value.name, buf)
        FfiConverterTypeEncryptionType.write(value.encryptionType, buf)
    }

    /**
     * Adds up the size that each field's converter reports, listed in the same field order as
     * write.
     */
    override fun allocationSize(value: ByteStreamInfo) = (
            FfiConverterString.allocationSize(value.id)
            + FfiConverterString.allocationSize(value.topic)
            + FfiConverterLong.allocationSize(value.timestampMs)
            + FfiConverterOptionalULong.allocationSize(value.totalLength)
            + FfiConverterMapStringString.allocationSize(value.attributes)
            + FfiConverterString.allocationSize(value.mimeType)
            + FfiConverterString.allocationSize(value.name)
            + FfiConverterTypeEncryptionType.allocationSize(value.encryptionType)
    )
}
