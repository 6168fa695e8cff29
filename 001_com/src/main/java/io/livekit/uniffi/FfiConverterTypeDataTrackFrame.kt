/*
 * Encodes a DataTrackFrame as a 4-byte payload length, then the raw payload bytes, then an
 * optional unsigned timestamp. read consumes these parts in the same order.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeDataTrackFrame: FfiConverterRustBuffer<DataTrackFrame> {
    override fun read(buf: ByteBuffer): DataTrackFrame {
        // payload: length-prefixed byte array
        val payload = ByteArray(buf.getInt())
        // This fills the array exactly, so the buffer must hold at least as many bytes as the
        // length prefix declared.
        buf.get(payload)
        return DataTrackFrame(
            payload,
            FfiConverterOptionalULong.read(buf),
        )
    }

    override fun allocationSize(value: DataTrackFrame): ULong {
        // For example, a 10-byte payload needs 14 bytes plus whatever the optional timestamp
        // encoding takes.
        return (
            4UL + value.`payload`.size.toULong() +
            FfiConverterOptionalULong.allocationSize(value.`userTimestamp`)
        )
    }

    override fun write(value: DataTrackFrame, buf: ByteBuffer) {
        val payload = value.`payload`
        buf.putInt(payload.size)
        buf.put(payload)
        FfiConverterOptionalULong.write(value.`userTimestamp`, buf)
    }
}
