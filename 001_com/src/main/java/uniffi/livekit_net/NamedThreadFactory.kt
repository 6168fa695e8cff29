/*
 * Completes a RustBuffer future with an error by sending an empty buffer, the caller's status and
 * callbackData to the completion callback.
 */
package uniffi.livekit_net

internal class NamedThreadFactory(
        private val completeFuture: UniffiForeignFutureCompleteRustBuffer,
        private val callbackData: Long
) : Function1<UniffiRustCallStatus.ByValue, Unit> {
    override fun invoke(callStatus: UniffiRustCallStatus.ByValue) {
        completeFuture.callback(callbackData, UniffiForeignFutureResultRustBuffer.UniffiByValue(RustBuffer.ByValue(), callStatus))
    }
}
