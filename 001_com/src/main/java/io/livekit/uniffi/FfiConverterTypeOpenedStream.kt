/*
 * Writes an OpenedStream as its identity string followed by an optional byte stream reader and an
 * optional text stream reader, and reads them back in that same order.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

object FfiConverterTypeOpenedStream: FfiConverterRustBuffer<OpenedStream> {
    override fun read(buf: ByteBuffer): OpenedStream {
        // Argument order must mirror write, because the three fields sit back to back in the
        // buffer with nothing naming them.
        return OpenedStream(
            FfiConverterString.read(buf),
            FfiConverterOptionalTypeByteStreamReader.read(buf),
            FfiConverterOptionalTypeTextStreamReader.read(buf),
        )
    }

    override fun allocationSize(value: OpenedStream) = (
            FfiConverterString.allocationSize(value.`identity`)
            + FfiConverterOptionalTypeByteStreamReader.allocationSize(value.`byteReader`)
            + FfiConverterOptionalTypeTextStreamReader.allocationSize(value.`textReader`)
    )

    override fun write(value: OpenedStream, buf: ByteBuffer) {
        FfiConverterString.write(value.`identity`, buf)
        FfiConverterOptionalTypeByteStreamReader.write(value.`byteReader`, buf)
        FfiConverterOptionalTypeTextStreamReader.write(value.`textReader`, buf)
    }
}
