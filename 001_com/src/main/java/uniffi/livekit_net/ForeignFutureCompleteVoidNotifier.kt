/*
 * Forwards the given call status to the completer as a void future result tagged with
 * callbackHandle.
 */
package uniffi.livekit_net

 internal class ForeignFutureCompleteVoidNotifier(private val completer: UniffiForeignFutureCompleteVoid, private val callbackHandle: Long) : (UniffiRustCallStatus.ByValue) -> Unit {
     override operator fun invoke(callStatus: UniffiRustCallStatus.ByValue) = completer.callback(callbackHandle, UniffiForeignFutureResultVoid.UniffiByValue(callStatus))
 }
