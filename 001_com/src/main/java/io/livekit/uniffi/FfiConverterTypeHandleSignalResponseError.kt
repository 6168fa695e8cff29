/*
 * Converts HandleSignalResponseException variants using a 4-byte tag from 1 to 4. The read side
 * expects a string message after the tag. The write side emits only the tag, which matches the
 * fixed size returned by allocationSize.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

/**
 * @suppress
 * */
public object FfiConverterTypeHandleSignalResponseError : FfiConverterRustBuffer<HandleSignalResponseException> {
    override fun read(buf: ByteBuffer): HandleSignalResponseException {
        
            // The tag picks the variant and then the following string is read as its message; for
            // example, tag 3 yields UnsupportedType with that string. Any tag outside 1 to 4
            // throws.
            return when(buf.getInt()) {
            1 -> HandleSignalResponseException.Decode(
                FfiConverterString.read(buf)
                )
            2 -> HandleSignalResponseException.EmptyMessage(
                FfiConverterString.read(buf)
                )
            3 -> HandleSignalResponseException.UnsupportedType(
                FfiConverterString.read(buf)
                )
            4 -> HandleSignalResponseException.Internal(
                FfiConverterString.read(buf)
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
        
    }

    /**
     * This is a constant 4 bytes, counting only the tag int, because write never appends the
     * message string.
     */
    override fun allocationSize(value: HandleSignalResponseException): ULong {
        return 4UL
    }

    override fun write(value: HandleSignalResponseException, buf: ByteBuffer) {
        // These tag numbers must stay equal to the ones matched in read, or a value written here
        // would be read back as a different variant.
        when(value) {
            is HandleSignalResponseException.Decode -> {
                 buf.putInt(1)
                Unit
            }
            is HandleSignalResponseException.EmptyMessage -> {
                 buf.putInt(2)
                Unit
            }
            is HandleSignalResponseException.UnsupportedType -> {
                 buf.putInt(3)
                Unit
            }
            is HandleSignalResponseException.Internal -> {
                 buf.putInt(4)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }


}
