package uniffi.livekit_net

/**
 * Completes a foreign future with an empty [RustBuffer] and the given [UniffiRustCallStatus].
 */
internal class CallStatusCompletion(
    private val completer: UniffiForeignFutureCompleteRustBuffer,
    private val callbackData: Long
) : Function1<UniffiRustCallStatus.ByValue, Unit> {
    override fun invoke(callStatus: UniffiRustCallStatus.ByValue) {
        // The result carries an empty buffer, so callStatus alone reports the outcome.
        val callResult = UniffiForeignFutureResultRustBuffer.UniffiByValue(RustBuffer.ByValue(), callStatus)
        completer.callback(callbackData, callResult)
    }
}
