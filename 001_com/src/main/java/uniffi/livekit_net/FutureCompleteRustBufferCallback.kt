/*
 * Wraps the same native rust-buffer future completion as a function object, forwarding handle and
 * status unchanged.
 */
package uniffi.livekit_net

 internal object FutureCompleteRustBufferCallback : (Long, UniffiRustCallStatus) -> RustBuffer.ByValue {
     override operator fun invoke(handle: Long, status: UniffiRustCallStatus): RustBuffer.ByValue = UniffiLib.ffi_livekit_net_rust_future_complete_rust_buffer(handle, status)
 }
