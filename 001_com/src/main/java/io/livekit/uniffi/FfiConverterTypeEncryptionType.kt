/*
 * Encodes EncryptionType as a 4-byte int equal to its ordinal plus one.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

/**
 * @suppress
 * */
public object FfiConverterTypeEncryptionType: FfiConverterRustBuffer<EncryptionType> {
    override fun read(buf: ByteBuffer) = try {
        // Wire values start at 1, so 1 selects the first entry; 0 or any value past the entry
        // count lands in the catch.
        EncryptionType.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: EncryptionType) = 4UL

    override fun write(value: EncryptionType, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
