/*
 * Completes a Rust future with a returned ConnectionError. The value is lowered into a RustBuffer
 * and paired with a default call status.
 */
package uniffi.livekit_net

import network.ConnectionError

internal class RoomBgLibrary(
        private val completeFuture: UniffiForeignFutureCompleteRustBuffer,
        private val callbackData: Long
) : Function1<ConnectionError, Unit> {
    override fun invoke(returnValue: ConnectionError) {
            val uniffiResult = UniffiForeignFutureResultRustBuffer.UniffiByValue(
                ConnectionErrorConverter.lowerIntoRustBuffer(returnValue),
                UniffiRustCallStatus.ByValue()
            )
        // The struct is written to native memory first so the callback sees its fields.
        uniffiResult.write()
        completeFuture.callback(callbackData, uniffiResult)
    }
}
