/*
 * Serializes a PolledIncomingDataStreamManager as its manager followed directly by its stream
 * queue, with no tag or length between them, so read must take the fields in the order write emits
 * them.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypePolledIncomingDataStreamManager : FfiConverterRustBuffer<PolledIncomingDataStreamManager> {
    override fun read(buf: ByteBuffer): PolledIncomingDataStreamManager = PolledIncomingDataStreamManager(
        FfiConverterTypeIncomingDataStreamManager.read(buf),
        FfiConverterTypeIncomingStreamQueue.read(buf),
    )

    /**
     * The size is the plain sum of both fields, because nothing else is written.
     */
    override fun allocationSize(value: PolledIncomingDataStreamManager): ULong = (
        FfiConverterTypeIncomingDataStreamManager.allocationSize(value.`manager`)
            + FfiConverterTypeIncomingStreamQueue.allocationSize(value.`streams`)
        )

    override fun write(value: PolledIncomingDataStreamManager, buf: ByteBuffer) {
        FfiConverterTypeIncomingDataStreamManager.write(value.`manager`, buf)
        FfiConverterTypeIncomingStreamQueue.write(value.`streams`, buf)
    }
}
