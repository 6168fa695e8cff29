/*
 * Serializes a LogForwardEntry field by field into a ByteBuffer and rebuilds it from one, handing
 * each field to its own converter.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

object FfiConverterTypeLogForwardEntry: FfiConverterRustBuffer<LogForwardEntry> {
    override fun read(buf: ByteBuffer): LogForwardEntry {
        // Arguments are read in the order write emits them (level, target, file, line, message),
        // and changing either side would misalign every later field.
        return LogForwardEntry(
            FfiConverterTypeLogForwardLevel.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalUInt.read(buf),
            FfiConverterString.read(buf),
        )
    }

    /**
     * The size is the sum of each field converter's size, matching what write puts in the buffer.
     */
    override fun allocationSize(value: LogForwardEntry) = (
            FfiConverterTypeLogForwardLevel.allocationSize(value.`level`)
            + FfiConverterString.allocationSize(value.`target`)
            + FfiConverterOptionalString.allocationSize(value.`file`)
            + FfiConverterOptionalUInt.allocationSize(value.`line`)
            + FfiConverterString.allocationSize(value.`message`)
    )

    override fun write(value: LogForwardEntry, buf: ByteBuffer) {
        FfiConverterTypeLogForwardLevel.write(value.`level`, buf)
        FfiConverterString.write(value.`target`, buf)
        FfiConverterOptionalString.write(value.`file`, buf)
        FfiConverterOptionalUInt.write(value.`line`, buf)
        FfiConverterString.write(value.`message`, buf)
    }
}
