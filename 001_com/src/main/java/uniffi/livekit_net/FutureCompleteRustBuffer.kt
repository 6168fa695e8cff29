/*
 * Function value that completes a native future by handle, returning its buffer and passing status
 * through.
 */
package uniffi.livekit_net

 internal object FutureCompleteRustBuffer : (Long, UniffiRustCallStatus) -> RustBuffer.ByValue {
     override operator fun invoke(handle: Long, status: UniffiRustCallStatus): RustBuffer.ByValue = UniffiLib.ffi_livekit_net_rust_future_complete_rust_buffer(handle, status)
 }
