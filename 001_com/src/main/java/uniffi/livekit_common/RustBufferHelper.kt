/*
 * Releases a RustBuffer through the native free function, then checks the status, which throws if
 * the free failed.
 */
package uniffi.livekit_common

internal object RustBufferHelper {
    @JvmStatic
    fun freeRustBuffer(buf: RustBuffer.ByValue) {
        val status = UniffiRustCallStatus()
        UniffiLib.INSTANCE.ffi_livekit_common_rustbuffer_free(buf, status)
        RustCallHelper.checkCallStatus(status)
    }
}
