/*
 * Converts PublishException values to and from a tagged binary form in a ByteBuffer. Reading takes
 * a 4-byte Int tag from 1 to 8, then a length-prefixed UTF-8 message, and builds the matching
 * error variant. Writing emits just the tag, which matches the fixed size that allocationSize
 * reports.
 */
package uniffi.livekit_datatrack

import bindings.ErrorVariant1
import bindings.ErrorVariant2
import bindings.ErrorVariant3
import bindings.ErrorVariant4
import bindings.ErrorVariant5
import bindings.ErrorVariant6
import bindings.ErrorVariant7
import bindings.ErrorVariant8
import bindings.PublishException
import java.nio.ByteBuffer

/**
 * @suppress
 */
public object ErrorFfiConverter : ActionCallback<PublishException> {
    override public fun read(buf: ByteBuffer): PublishException {
        // The tag is read in the buffer's current byte order, and any value outside 1 to 8 reaches
        // the else branch and throws.
        return when(buf.getInt()) {
            1 -> {
                // The length prefix counts bytes, not characters. For example, tag 2, length 5 and
                // five bytes yield ErrorVariant2 with that text. If fewer bytes remain than the
                // prefix claims, get throws BufferUnderflowException, and a negative length fails
                // when the array is created.
                val bytes = ByteArray(buf.getInt())
                buf.get(bytes)
                ErrorVariant1(String(bytes, Charsets.UTF_8))
            }
            2 -> {
                val bytes = ByteArray(buf.getInt())
                buf.get(bytes)
                ErrorVariant2(String(bytes, Charsets.UTF_8))
            }
            3 -> {
                val bytes = ByteArray(buf.getInt())
                buf.get(bytes)
                ErrorVariant3(String(bytes, Charsets.UTF_8))
            }
            4 -> {
                val bytes = ByteArray(buf.getInt())
                buf.get(bytes)
                ErrorVariant4(String(bytes, Charsets.UTF_8))
            }
            5 -> {
                val bytes = ByteArray(buf.getInt())
                buf.get(bytes)
                ErrorVariant5(String(bytes, Charsets.UTF_8))
            }
            6 -> {
                val bytes = ByteArray(buf.getInt())
                buf.get(bytes)
                ErrorVariant6(String(bytes, Charsets.UTF_8))
            }
            7 -> {
                val bytes = ByteArray(buf.getInt())
                buf.get(bytes)
                ErrorVariant7(String(bytes, Charsets.UTF_8))
            }
            8 -> {
                val bytes = ByteArray(buf.getInt())
                buf.get(bytes)
                ErrorVariant8(String(bytes, Charsets.UTF_8))
            }
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    @Suppress("UNUSED_PARAMETER")
    override public fun allocationSize(value: PublishException): ULong {
        // Always 4, because write puts only the Int tag, whatever the variant or message.
        return 4UL
    }

    // Only the variant tag is written; the message is not serialized.
    override public fun write(value: PublishException, buf: ByteBuffer) {
        // Each branch writes the same number that read maps back to this variant, so the tag
        // round-trips even though the text is dropped.
        when(value) {
            is ErrorVariant1 -> {
                buf.putInt(1)
                Unit
            }
            is ErrorVariant2 -> {
                buf.putInt(2)
                Unit
            }
            is ErrorVariant3 -> {
                buf.putInt(3)
                Unit
            }
            is ErrorVariant4 -> {
                buf.putInt(4)
                Unit
            }
            is ErrorVariant5 -> {
                buf.putInt(5)
                Unit
            }
            is ErrorVariant6 -> {
                buf.putInt(6)
                Unit
            }
            is ErrorVariant7 -> {
                buf.putInt(7)
                Unit
            }
            is ErrorVariant8 -> {
                buf.putInt(8)
                Unit
            }
        }
    }

}
