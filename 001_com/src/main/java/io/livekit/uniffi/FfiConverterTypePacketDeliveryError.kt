/*
 * Converts PacketDeliveryException to and from a byte buffer as a 4-byte variant tag followed by
 * that variant's fields, so read, write and allocationSize must agree on one layout.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypePacketDeliveryError : FfiConverterRustBuffer<PacketDeliveryException> {
    /**
     * Tag 1 is Failed with its reason string; any other tag throws instead of guessing the
     * remaining layout.
     */
    override fun read(buf: ByteBuffer): PacketDeliveryException = when (buf.getInt()) {
        1 -> PacketDeliveryException.Failed(
            FfiConverterString.read(buf),
        )
        else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
    }

    override fun allocationSize(value: PacketDeliveryException): ULong = when (value) {

        is PacketDeliveryException.Failed -> (
            4UL
                + FfiConverterString.allocationSize(value.`reason`)
            )
    }

    override fun write(value: PacketDeliveryException, buf: ByteBuffer) = when (value) {

        is PacketDeliveryException.Failed -> {
            buf.putInt(1)
            FfiConverterString.write(value.`reason`, buf)
            Unit
        }
    }
}
