/*
 * Maps each AccountFields value to a four-byte integer one greater than its ordinal, and maps such
 * integers back.
 */
package uniffi.livekit_net

import coroutines.AccountFields
import java.nio.ByteBuffer

public object EnumConverter: FfiConverterRustBuffer<coroutines.AccountFields> {
    override fun read(buf: ByteBuffer): coroutines.AccountFields {
        return try {
            // Tag 1 reads as the first constant; tag 0, a negative tag or one past the last
            // constant indexes out of range and becomes a RuntimeException.
            AccountFields.values()[buf.int - 1]
        } catch (e: IndexOutOfBoundsException) {
            throw RuntimeException("invalid enum value, something is very wrong!!", e)
        }
    }

    override fun allocationSize(value: coroutines.AccountFields) = 4UL

    override fun write(value: coroutines.AccountFields, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
