/*
 * Completes a foreign future with a nullable byte array, lowering it into a RustBuffer paired with
 * a default call status before calling the completer.
 */
package uniffi.livekit_net

internal class ByteArrayFutureCompletion(
    private val completer: UniffiForeignFutureCompleteRustBuffer,
    private val callbackData: Long
) : Function1<kotlin.ByteArray?, kotlin.Unit> {
    override fun invoke(returnValue: kotlin.ByteArray?) {
        val callResult = UniffiForeignFutureResultRustBuffer.UniffiByValue(NullableByteArrayConverter.lower(returnValue), UniffiRustCallStatus.ByValue())
        callResult.write()
        completer.callback(callbackData, callResult)
    }
}
