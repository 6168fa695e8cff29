/*
 * Exposes a Kotlin HttpClient to Rust through three callbacks: free and clone act on the client
 * handle map, while request runs the client asynchronously. request looks up the client by handle
 * and wraps its four argument buffers in a deferred call. It then launches a GlobalScope coroutine
 * that completes the Rust future through a success or an error handler, both bound to the same
 * callback and callbackData. The launched job is kept in a separate handle map, and its handle
 * goes back to Rust in the dropped-callback struct.
 */
package uniffi.livekit_net

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal object uniffiCallbackInterfaceHttpClient {
    internal object uniffiFree : UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            HttpClientHandles.handleMap.remove(handle)
        }
    }

    internal object uniffiClone : UniffiCallbackInterfaceClone {
        override fun callback(handle: Long): Long = HttpClientHandles.handleMap.clone(handle)
    }

    internal object request : UniffiCallbackInterfaceHttpClientMethod0 {
        override fun callback(`uniffiHandle`: Long, `method`: RustBuffer.ByValue, `url`: RustBuffer.ByValue, `headers`: RustBuffer.ByValue, `body`: RustBuffer.ByValue, uniffiFutureCallback: UniffiForeignFutureCompleteRustBuffer, `uniffiCallbackData`: Long, uniffiOutDroppedCallback: UniffiForeignFutureDroppedCallbackStruct) {
                val uniffiObj = HttpClientHandles.handleMap.get(uniffiHandle)
                // No buffer is read here; AudioHelper lifts them only when the coroutine invokes
                // it.
                val makeCall = AudioHelper(
                        uniffiObj,
                        `method`,
                        `url`,
                        `headers`,
                        `body`,
                    )
                val uniffiHandleSuccess = RequestSuccessHandler(uniffiFutureCallback, uniffiCallbackData)
                val uniffiHandleError = NamedThreadFactory(uniffiFutureCallback, uniffiCallbackData)

                val uniffiRustCallAsync =
                    GlobalScope.launch {
                        try {
                            // Lifting the arguments happens inside makeCall, so a failure there
                            // also reaches the error handler instead of escaping the coroutine.
                            uniffiHandleSuccess(makeCall())
                        } catch (e: Exception) {
                            uniffiHandleError(CallStatusFactory.createUnexpectedStatus(e))
                        }
                    }
                // The stored job lets Rust cancel the call when it drops the future.
                val uniffiHandle = UniffiForeignFutureHandleMap.handleMap.insert(uniffiRustCallAsync)
                uniffiOutDroppedCallback.uniffiSetValue(UniffiForeignFutureDroppedCallbackStruct(uniffiHandle, uniffiForeignFutureDroppedCallbackImpl))
            }
    }
}
