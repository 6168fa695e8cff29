/*
 * Serializes the ChannelException variants over RustBuffers. Each variant starts with a four-byte
 * tag from 1 to 5, followed by a length-prefixed UTF-8 message for ReasonException and
 * DetailException, or a two-byte code for StatusException. read dispatches on the tag,
 * allocationSize gives an upper bound for the buffer, and write emits the same layout that read
 * expects.
 */
package uniffi.livekit_net

import coroutines.AbortException
import coroutines.CancelledException
import coroutines.ChannelException
import coroutines.DetailException
import coroutines.ReasonException
import coroutines.StatusException
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction

public object ErrorEnumConverter: FfiConverterRustBuffer<ChannelException> {
    
    override fun read(buf: ByteBuffer): ChannelException {
        
        return when(buf.getInt()) {
            1 -> CancelledException()
            2 -> {
                // The length prefix counts bytes, not characters, and the message is decoded from
                // exactly that many following bytes.
                val bytes = ByteArray(buf.getInt())
                buf.get(bytes)
                ReasonException(String(bytes, Charsets.UTF_8))
            }
            3 -> StatusException(buf.getShort())
            4 -> AbortException()
            5 -> {
                val bytes = ByteArray(buf.getInt())
                buf.get(bytes)
                DetailException(String(bytes, Charsets.UTF_8))
            }
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    // Strings take a length prefix plus at most three bytes per char.
    override fun allocationSize(value: ChannelException): ULong {
        // The total is four tag bytes plus four length bytes plus the reserve, so a five-char
        // message such as "héllo" reserves 23 bytes even though write uses only 14.
        return when(value) {
            is CancelledException -> 4UL
            is ReasonException -> value.v1.length.toULong() * 3UL + 8UL
            is StatusException -> 6UL
            is AbortException -> 4UL
            is DetailException -> value.v1.length.toULong() * 3UL + 8UL
        }
    }
    
    override fun write(value: ChannelException, buf: ByteBuffer) {
        return when(value) {
            is CancelledException -> {
                buf.putInt(1)
                Unit
            }
            is ReasonException -> {
                buf.putInt(2)
                val encoded = Charsets.UTF_8.newEncoder().run {
                    // With REPORT, a string holding a lone surrogate makes encode throw instead of
                    // being silently replaced.
                    onMalformedInput(CodingErrorAction.REPORT)
                    encode(CharBuffer.wrap(value.v1))
                }
                // The encoded buffer's limit is its byte count, so the prefix matches what read
                // will consume.
                buf.putInt(encoded.limit())
                buf.put(encoded)
                Unit
            }
            is StatusException -> {
                buf.putInt(3)
                buf.putShort(value.code)
                Unit
            }
            is AbortException -> {
                buf.putInt(4)
                Unit
            }
            is DetailException -> {
                buf.putInt(5)
                val encoded = Charsets.UTF_8.newEncoder().run {
                    onMalformedInput(CodingErrorAction.REPORT)
                    encode(CharBuffer.wrap(value.v1))
                }
                buf.putInt(encoded.limit())
                buf.put(encoded)
                Unit
            }
        }
    }

}
