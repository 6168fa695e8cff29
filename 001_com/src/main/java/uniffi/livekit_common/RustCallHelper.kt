/*
 * Resolves the native library name and turns a call status into either a normal return or an
 * InternalException. Any error buffer is freed before the throw, so its native memory is released
 * on every failing path.
 */
package uniffi.livekit_common

import errors.InternalException

internal object RustCallHelper {
    @JvmStatic
    fun getLibraryName(): String {
        synchronized(RustCallHelper::class.java) {
            // If the uniffi.component.livekit_common.libraryOverride system property is set, it
            // takes precedence over the default name.
            return System.getProperty("uniffi.component.livekit_common.libraryOverride") ?: "livekit_uniffi"
        }
    }
    @JvmStatic
    fun checkCallStatus(status: UniffiRustCallStatus) {
        if (status.isSuccess()) {
            return
        } else if (status.isError()) {
            RustBufferHelper.freeRustBuffer(status.error_buf)
            throw InternalException("Unexpected CALL_ERROR")
        } else if (status.isPanic()) {
            // An empty buffer carries no panic message.
            if (status.error_buf.len >0) {
                val errorBuf = status.error_buf
                // The buffer is freed in finally, so it is released even if copying or decoding
                // the UTF-8 message throws.
                val message = try {
                    val bytes = ByteArray(errorBuf.len.toInt())
                    errorBuf.asByteBuffer()!!.get(bytes)
                    String(bytes, Charsets.UTF_8)
                } finally {
                    RustBufferHelper.freeRustBuffer(errorBuf)
                }
                throw InternalException(message)
            } else {
                throw InternalException("Rust panic")
            }
        } else {
            throw InternalException("Unknown rust call status: ${status.code}", 2)
        }
    }
}
