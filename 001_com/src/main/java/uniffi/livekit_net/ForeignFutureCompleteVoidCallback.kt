/*
 * Hands a call status, wrapped as a void future result, to the completer along with the stored
 * callback handle.
 */
package uniffi.livekit_net

 internal class ForeignFutureCompleteVoidCallback(private val completer: UniffiForeignFutureCompleteVoid, private val callbackHandle: Long) : (UniffiRustCallStatus.ByValue) -> Unit {
     override operator fun invoke(callStatus: UniffiRustCallStatus.ByValue) = completer.callback(callbackHandle, UniffiForeignFutureResultVoid.UniffiByValue(callStatus))
 }
