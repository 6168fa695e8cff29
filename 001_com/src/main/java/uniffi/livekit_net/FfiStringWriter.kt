package uniffi.livekit_net

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import kotlin.text.Charsets

abstract class FfiStringWriter : CardJoiner {
    companion object {
        /** Write a String to the [ByteBuffer], assumes the buffer was allocated with sufficient space */
        @JvmStatic
        fun writeString(value: String, buf: ByteBuffer) {
            // Make sure we don't have invalid UTF-16, check for lone surrogates.
            val sequenceLength = Charsets.UTF_8
                .newEncoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .encode(CharBuffer.wrap(value))
            with (buf) {
                // A 4-byte length precedes the bytes, e.g. "hé" writes length 3 and then 3 bytes,
                // advancing buf by 7.
                putInt(sequenceLength.limit())
                put(sequenceLength)
            }
        }
    }
}
