/*
 * Awaits a suspending block, hands its value to onSuccess, and turns any caught Exception into a
 * call status delivered to onCompletion.
 */
package uniffi.livekit_net

import coroutines.ChannelException
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import kotlin.text.Charsets

internal suspend fun <T> ResultSuspendCall(
    block: suspend () -> T,
    onSuccess: (T) -> Unit,
    onCompletion: (UniffiRustCallStatus.ByValue) -> Unit,
) {
    try {
        val result = block()
        // This call sits inside the try, so a throwing onSuccess is reported through onCompletion
        // just like a failing block.
        onSuccess(result)
    } catch (e: Exception) {
        val status = when(e) {
            is ChannelException -> {
                val error = FfiConverterHelper.lowerIntoRustBuffer<ChannelException>(ErrorEnumConverter, e)
                UniffiRustCallStatus.createCallStatus(1, error)
            }
            else -> {
                // The message is copied into the buffer as raw UTF-8, without a length prefix
                val encoded = Charsets.UTF_8.newEncoder().run {
                    onMalformedInput(CodingErrorAction.REPORT)
                    encode(CharBuffer.wrap(e.toString()))
                }
                // The buffer is sized to the exact encoded byte count, so a four-character ASCII
                // message takes four bytes.
                val error = RustBuffer.alloc(encoded.limit().toLong())
                error.asByteBuffer()!!.put(encoded)
                UniffiRustCallStatus.createCallStatus(2, error)
            }
        }
        onCompletion(status)
    }
}
