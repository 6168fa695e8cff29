/*
 * Runs a suspending Unit block and passes Unit to onSuccess. On any Exception it builds a code 2
 * status from the exception's toString() text for onFailure.
 */
package uniffi.livekit_net

import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import kotlin.text.Charsets

internal suspend fun UnitSuspendCall(
    block: suspend () -> Unit,
    onSuccess: (Unit) -> Unit,
    onFailure: (UniffiRustCallStatus.ByValue) -> Unit,
) {
    try {
        val result = block()
        onSuccess(result)
    } catch (e: Exception) {
        // The message is copied into the buffer as raw UTF-8, without a length prefix
        val encoded = Charsets.UTF_8.newEncoder().run {
            // With REPORT, text that holds a lone surrogate makes encode throw instead of
            // substituting a replacement.
            onMalformedInput(CodingErrorAction.REPORT)
            encode(CharBuffer.wrap(e.toString()))
        }
        val error = RustBuffer.alloc(encoded.limit().toLong())
        error.asByteBuffer()!!.put(encoded)
        onFailure(
            UniffiRustCallStatus.createCallStatus(2, error)
        )
    }
}
