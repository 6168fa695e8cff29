/*
 * Serializes a PolledOutgoingDataStreamManager as its manager followed directly by its packet
 * queue, with no tag or length between them, so read must take the fields in the order write emits
 * them.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypePolledOutgoingDataStreamManager : FfiConverterRustBuffer<PolledOutgoingDataStreamManager> {
    override fun read(buf: ByteBuffer): PolledOutgoingDataStreamManager = PolledOutgoingDataStreamManager(
        FfiConverterTypeOutgoingDataStreamManager.read(buf),
        FfiConverterTypeOutgoingPacketQueue.read(buf),
    )

    /**
     * The size is the plain sum of both fields, because nothing else is written.
     */
    override fun allocationSize(value: PolledOutgoingDataStreamManager): ULong = (
        FfiConverterTypeOutgoingDataStreamManager.allocationSize(value.`manager`)
            + FfiConverterTypeOutgoingPacketQueue.allocationSize(value.`packets`)
        )

    override fun write(value: PolledOutgoingDataStreamManager, buf: ByteBuffer) {
        FfiConverterTypeOutgoingDataStreamManager.write(value.`manager`, buf)
        FfiConverterTypeOutgoingPacketQueue.write(value.`packets`, buf)
    }
}
