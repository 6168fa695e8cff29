/*
 * Fails a Rust future that expects a RustBuffer by pairing an empty buffer with the given error
 * status and callbackData.
 */
package uniffi.livekit_net

internal class FriendRequest(
        private val completeFuture: UniffiForeignFutureCompleteRustBuffer,
        private val callbackData: Long
) : Function1<UniffiRustCallStatus.ByValue, Unit> {
    override fun invoke(callStatus: UniffiRustCallStatus.ByValue) {
        completeFuture.callback(callbackData, UniffiForeignFutureResultRustBuffer.UniffiByValue(RustBuffer.ByValue(), callStatus))
    }
}
