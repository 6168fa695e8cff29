/*
 * Runs a suspending block and reports how it ended through callbacks: the result goes to
 * onSuccess, and any thrown Exception becomes a call status passed to onCompletion.
 */
package uniffi.livekit_net

import coroutines.ChannelException
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import kotlin.text.Charsets

internal suspend fun <T> BufferSuspendCall(
    block: suspend () -> T,
    onSuccess: (T) -> Unit,
    onCompletion: (UniffiRustCallStatus.ByValue) -> Unit,
) {
    try {
        val result = block()
        // Because onSuccess runs inside the try, an exception it throws is caught too and reported
        // as a failure.
        onSuccess(result)
    } catch (e: Exception) {
        // ChannelException is lowered through ErrorEnumConverter under code 1, and every other
        // Exception gets code 2 carrying its toString() text.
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
                val error = RustBuffer.alloc(encoded.limit().toLong())
                error.asByteBuffer()!!.put(encoded)
                UniffiRustCallStatus.createCallStatus(2, error)
            }
        }
        onCompletion(status)
    }
}
