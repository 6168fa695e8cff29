/*
 * Allocates and frees RustBuffers through the native library, checking each call's status so that
 * failures surface as InternalException.
 */
package uniffi.livekit_net

public object RustBufferHelper {
    internal fun alloc(size: ULong): RustBuffer.ByValue {
        val status = UniffiRustCallStatus()
        val buffer = UniffiLib.ffi_livekit_net_rustbuffer_alloc(size.toLong(), status)
        RustCallHelper.checkCallStatus(UnexpectedCallErrorHandler, status)
        // A successful call can still return no data pointer, and callers such as lower
        // dereference data, so that case is rejected here.
        if (buffer.data == null) {
            throw RuntimeException("RustBuffer.alloc() returned null data pointer (size=${size})")
        }
        return buffer
    }

    internal fun free(buf: RustBuffer.ByValue) {
        val status = UniffiRustCallStatus()
        UniffiLib.ffi_livekit_net_rustbuffer_free(buf, status)
        RustCallHelper.checkCallStatus(UnexpectedCallErrorHandler, status)
    }
}
