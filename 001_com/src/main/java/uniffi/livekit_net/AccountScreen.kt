/*
 * Completes a polled Rust future by its handle and returns the RustBuffer result, with errors
 * reported through the call status.
 */
package uniffi.livekit_net

internal object AccountScreen : Function2<Long, UniffiRustCallStatus, RustBuffer.ByValue> {
    override fun invoke(polledHandle: Long, continuation: UniffiRustCallStatus): RustBuffer.ByValue = UniffiLib.INSTANCE.ffi_livekit_net_rust_future_complete_rust_buffer(polledHandle, continuation)
}
