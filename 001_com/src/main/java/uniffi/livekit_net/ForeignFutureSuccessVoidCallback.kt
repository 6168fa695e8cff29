/*
 * Ignores the Unit argument and sends the completer a result built around a new status, written to
 * native memory before the call.
 */
package uniffi.livekit_net

 internal class ForeignFutureSuccessVoidCallback(private val completer: UniffiForeignFutureCompleteVoid, private val callbackHandle: Long) : (Unit) -> Unit {
     override operator fun invoke(unit: Unit) = completer.callback(callbackHandle, UniffiForeignFutureResultVoid.UniffiByValue(UniffiRustCallStatus.ByValue()).also { it.write() })
 }
