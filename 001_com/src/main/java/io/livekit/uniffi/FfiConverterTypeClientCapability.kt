/*
 * Stores a ClientCapability as a 4-byte int equal to its ordinal plus one, so the first entry is
 * stored as 1.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeClientCapability : FfiConverterRustBuffer<ClientCapability> {
    override fun read(buf: ByteBuffer) = try {
        // A stored 0, or a value larger than the entry count, indexes outside values() and is
        // rethrown as a RuntimeException.
        ClientCapability.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: ClientCapability) = 4UL

    override fun write(value: ClientCapability, buf: ByteBuffer) {
            buf.putInt(value.ordinal + 1)
    }

}
