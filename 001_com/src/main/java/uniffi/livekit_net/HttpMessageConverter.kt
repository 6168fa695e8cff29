/*
 * Reads and writes HttpMessage in a fixed order: a two-byte status, the headers, then a four-byte
 * body length and the body bytes; read, write and allocationSize must keep this order.
 */
package uniffi.livekit_net

import coroutines.HttpMessage
import java.nio.ByteBuffer

 internal object HttpMessageConverter: FfiConverter<HttpMessage> {
     override fun lift(value: RustBuffer.ByValue): HttpMessage = liftFromRustBuffer(this, value)

     override fun read(buf: ByteBuffer): HttpMessage {
         val status = buf.getShort()
         val headers = ActionCallback.read(buf)
         val body = ByteArray(buf.getInt())
         buf.get(body)
         return HttpMessage(
             status,headers,body)
     }

     override fun lowerIntoRustBuffer(value: HttpMessage): RustBuffer.ByValue = lowerIntoRustBuffer(this, value)

     /**
      * With a 3-byte body, the size is 2 for status, plus the headers, plus 4 + 3 = 7 for the
      * body.
      */
     override fun allocationSize(value: HttpMessage) = (
         2UL +
         ActionCallback.allocationSize(value.headers) +
         4UL + value.body.size.toULong()
     )

     override fun write(value: HttpMessage, buf: ByteBuffer) {
             buf.putShort(value.status)
        buf.putInt(value.headers.size)
        // Each header is written as its name followed by its value.
        for (header in value.headers) {
            FfiConverterString.write(header.name, buf)
            FfiConverterString.write(header.value, buf)
        }
             buf.putInt(value.body.size)
             buf.put(value.body)
     }
}
