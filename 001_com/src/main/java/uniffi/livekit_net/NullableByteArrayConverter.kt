/*
 * Encodes a nullable byte array as a one-byte presence flag followed, when the array is present,
 * by a four-byte length and the raw bytes.
 */
package uniffi.livekit_net

import java.nio.ByteBuffer

public object NullableByteArrayConverter: FfiConverterRustBuffer<kotlin.ByteArray?> {
    override fun read(buf: ByteBuffer): kotlin.ByteArray? {
        if (buf.get().toInt() == 0) {
            return null
        }
        val bytes = ByteArray(buf.getInt())
        buf.get(bytes)
        return bytes
    }

    override fun allocationSize(value: kotlin.ByteArray?): ULong {
        if (value == null) {
            // A null takes only the flag, while a three-byte array needs 1 + 4 + 3 = 8 bytes.
            return 1UL
        } else {
            // presence flag, length prefix and the bytes
            return value.size.toULong() + 5UL
        }
    }

    override fun write(value: kotlin.ByteArray?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            buf.putInt(value.size)
            buf.put(value)
        }
    }
}
