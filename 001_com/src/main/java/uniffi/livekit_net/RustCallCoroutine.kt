/*
 * Awaits a suspending block and signals exactly one outcome: onComplete with Unit on normal
 * return, otherwise onSuccess with a status of code 1 holding a lowered ChannelException, or code
 * 2 holding any other exception's text.
 */
package uniffi.livekit_net

import coroutines.ChannelException
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import kotlin.text.Charsets

 internal suspend fun RustCallCoroutine(
     block: suspend () -> Unit,
     onSuccess: (UniffiRustCallStatus.ByValue) -> Unit,
     onComplete: (Unit) -> Unit,
 ) {
     try {
         block()
     } catch (e: Exception) {
         // Status 1 carries a lowered ChannelException, status 2 the text of any other exception
         when (e) {
             is ChannelException -> (
                 onSuccess(
                     CallStatusFactory.createCallStatus(
                         1,
                         lowerIntoRustBuffer(
                             ErrorEnumConverter,
                             e
                         )
                     )
                 )
             )
             else -> {
                 val encoder = Charsets.UTF_8.newEncoder()
                 // With REPORT, text that cannot be encoded, such as an unpaired surrogate, makes
                 // encode throw instead of being replaced.
                 encoder.onMalformedInput(CodingErrorAction.REPORT)
                 val encoded = encoder.encode(CharBuffer.wrap(e.toString()))
                 // The buffer is sized by the encoded limit, so an exception text of "E: ab"
                 // allocates exactly 5 bytes.
                 val errorBuf = RustBuffer.alloc(encoded.limit().toLong())
                 errorBuf.asByteBuffer()!!.put(encoded)
                 onSuccess(
                     CallStatusFactory.createCallStatus(
                         2,
                         errorBuf
                     )
                 )
             }
         }
         // Leaving here keeps the error path from falling through to onComplete.
         return
     }
     onComplete(Unit)
     return
 }
