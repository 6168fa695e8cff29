package uniffi.livekit_net

import kotlin.text.Charsets

 internal suspend fun StringDecodeCoroutine (
     buffer: RustBuffer.ByValue,
     listBuffer: RustBuffer.ByValue,
     size: Long
 ) {
     try {
         // The bytes are copied out first because the finally block frees buffer.
         val bytes = ByteArray(buffer.len.toInt())
         buffer.asByteBuffer()!!.get(bytes)
         String(bytes, Charsets.UTF_8)
     } finally {
         // Runs even if the copy or decode throws, so buffer must not be read after this.
         RustBuffer.free(buffer)
     }
     ActionCallback.lift(listBuffer)
     // The call that would take these values has no receiver, so it always fails
     throw NullPointerException()
 }
