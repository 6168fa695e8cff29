/*
 * Moves values across the RustBuffer boundary. lift reads a value out of a Rust-owned buffer and
 * then frees it, while lower allocates a buffer sized by the converter, writes the value and
 * records the written length. The two wrapper functions delegate to them.
 */
package uniffi.livekit_net

import java.nio.ByteOrder

public object FfiConverterHelper {

    /**
     * Lift a FfiRustBuffer through the converter's own lift
     */
    internal fun <T> liftValue(
        converter: FfiConverterRustBuffer<T>,
        value: RustBuffer.ByValue
    ): T {
        return converter.lift(value)
    }

    internal fun <T> liftFromRustBuffer(converter: FfiConverterRustBuffer<T>, rbuf: RustBuffer.ByValue): T = lift(converter, rbuf)

    internal fun <T> lowerIntoRustBuffer(converter: FfiConverterRustBuffer<T>, item: T): RustBuffer.ByValue = lower(converter, item)

    /**
     * Lift a FfiRustBuffer to local type
     */
    internal inline fun <T> lift (
        converter: FfiConverterRustBuffer<T>,
        rbuf: RustBuffer.ByValue,
     ): T {
        rbuf.asByteBuffer()!!.let {
            try {
                val item = converter.read(it)
                // Unread bytes mean the converter disagrees with the layout that was written, so
                // they are reported rather than ignored.
                if (it.hasRemaining()) {
                    throw RuntimeException("junk remaining in buffer after lifting, something is very wrong!!")
                }
                return item
            } finally {
                // The buffer is freed on every path, including when read or the leftover check
                // throws.
                RustBufferHelper.free(rbuf)
            }
        }
    }

    /**
     * Lower a local type to a FfiRustBuffer
     */
    internal inline fun <T> lower (
        converter: FfiConverterRustBuffer<T>,
        item: T
    ): RustBuffer.ByValue {
        val size = (converter.allocationSize(item))
        val rbuf = RustBufferHelper.alloc(size)
        try {
            rbuf.data!!.getByteBuffer(0, rbuf.capacity.toLong()).also { buf ->
                buf.order(ByteOrder.BIG_ENDIAN)
                converter.write(item, buf)
                // allocationSize may overestimate, so len is set to the number of bytes actually
                // written.
                rbuf.writeField("len", buf.position().toLong())
            }
            return rbuf
        } catch (e: Throwable) {
            RustBufferHelper.free(rbuf)
            throw e
        }
     }

}
