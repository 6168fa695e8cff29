/*
 * Reports a successful void result to a waiting Rust future. A fresh default call status is
 * written to native memory, then passed with callbackData to the completion callback.
 */
package uniffi.livekit_net

internal class CreateRoomRequest(
        private val completeFuture: UniffiForeignFutureCompleteVoid,
        private val callbackData: Long
) : Function1<Unit, Unit> {
    override fun invoke(uniffiUnit: Unit) {
            val uniffiResult = UniffiForeignFutureResultVoid.UniffiByValue(
                UniffiRustCallStatus.ByValue()
            )
        uniffiResult.write()
        completeFuture.callback(callbackData, uniffiResult)
    }
}
