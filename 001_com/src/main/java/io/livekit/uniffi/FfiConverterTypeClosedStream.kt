/*
 * Serializes ClosedStream as two consecutive strings, streamId then identity, and reads them back
 * in that order.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeClosedStream : FfiConverterRustBuffer<ClosedStream> {
    /**
     * Swapping the order here but not in write would silently exchange the two values.
     */
    override fun read(buf: ByteBuffer): ClosedStream {
        return ClosedStream(
            streamId = FfiConverterString.read(buf),
            identity = FfiConverterString.read(buf),
        )
    }

    override fun write(value: ClosedStream, buf: ByteBuffer) {
        FfiConverterString.write(value.streamId, buf)
        FfiConverterString.write(value.identity, buf)
    }

    /**
     * Sums the sizes of both strings.
     */
    override fun allocationSize(value: ClosedStream) = (
            FfiConverterString.allocationSize(value.streamId)
            + FfiConverterString.allocationSize(value.identity)
    )
}
