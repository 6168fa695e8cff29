/*
 * Converts byte arrays to and from a length-prefixed form, a four-byte size followed by the raw
 * bytes, which is why allocationSize adds 4 to the array length.
 */
package uniffi.livekit_net

import java.nio.ByteBuffer

 internal object ByteArrayConverter: FfiConverter<ByteArray> {
     override fun lift(value: RustBuffer.ByValue): ByteArray = liftFromRustBuffer(this, value)

     override fun read(buf: ByteBuffer): ByteArray {
         val bytes = ByteArray(buf.getInt())
         buf.get(bytes)
         return bytes
     }

     override fun lowerIntoRustBuffer(value: ByteArray): RustBuffer.ByValue = lowerIntoRustBuffer(this, value)

     /**
      * A 10-byte array needs 14.
      */
     override fun allocationSize(value: ByteArray) = value.size.toULong() + 4UL

     override fun write(value: ByteArray, buf: ByteBuffer) {
         buf.putInt(value.size)
         buf.put(value)
     }
}
