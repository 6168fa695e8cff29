/*
 * Moves byte arrays across the native boundary as a 4-byte big-endian length followed by the raw
 * bytes. lower allocates and fills a RustBuffer, and lift reads one back and always frees it.
 */
package uniffi.livekit_common

import java.nio.ByteBuffer
import java.nio.ByteOrder

internal object ByteArrayConverter {
    fun allocationSize(value: ByteArray): Long {
        // Four bytes for the Int length prefix, so a 10-byte array needs 14.
        return 4 + value.size.toLong()
    }

    fun write(value: ByteArray, buffer: ByteBuffer) {
        buffer.putInt(value.size)
        buffer.put(value)
    }

    fun read(buf: ByteBuffer): ByteArray {
        val bytes = ByteArray(buf.getInt())
        buf.get(bytes)
        return bytes
    }

    fun lift(value: RustBuffer.ByValue): ByteArray {
        value.asByteBuffer()!!.let {
            try {
                val byteArr = read(it)
                // One array must consume the whole buffer, and any leftover bytes make the lift
                // fail.
                if (it.hasRemaining()) {
                    throw RuntimeException("junk remaining in buffer after lifting, something is very wrong!!")
                }
                return byteArr
            } finally {
                RustBufferHelper.freeRustBuffer(value)
            }
        }
    }

    fun lower(value: ByteArray): RustBuffer.ByValue {
        val buf =  value
        val size = allocationSize(buf)
        val status = UniffiRustCallStatus()
        val rbuf = UniffiLib.INSTANCE.ffi_livekit_common_rustbuffer_alloc(size, status)
        RustCallHelper.checkCallStatus(status)
        if (rbuf.data == null) {
            throw RuntimeException("RustBuffer.alloc() returned null data pointer (size=$size)")
        }
        try {
            val bbuf = rbuf.data!!.getByteBuffer(0, rbuf.capacity.toLong()).also {
                it.order(ByteOrder.BIG_ENDIAN)
            }
            write(buf, bbuf)
            // len records the bytes actually written, which can be fewer than the capacity.
            rbuf.writeField("len", bbuf.position().toLong())
            return rbuf
        } catch (e: Throwable) {
            // Frees the buffer on any failure so it does not leak, then rethrows.
            RustBufferHelper.freeRustBuffer(rbuf)
            throw e
        }
    }
}

// The bindings of livekit_uniffi and livekit_datatrack name this converter FfiConverterByteArray.
internal typealias FfiConverterByteArray = ByteArrayConverter
