/*
 * Exposes a Kotlin WsClient to Rust. free and clone manage the client handle map, and connect
 * starts a connection asynchronously. connect fetches the client by handle and captures url,
 * headers and maxMessageSize in a suspend lambda. It launches that lambda in GlobalScope; the
 * result goes to the success handler and any Exception to the error handler, and both complete the
 * Rust future through callbackData.
 */
package uniffi.livekit_net

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal object uniffiCallbackInterfaceWsClient {
    internal object uniffiFree : UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            WsClientHandles.handleMap.remove(handle)
        }
    }

    internal object uniffiClone : UniffiCallbackInterfaceClone {
        override fun callback(handle: Long): Long = WsClientHandles.handleMap.clone(handle)
    }

    internal object connect : UniffiCallbackInterfaceWsClientMethod0 {
        override fun callback(`uniffiHandle`: Long, `url`: RustBuffer.ByValue, `headers`: RustBuffer.ByValue, `maxMessageSize`: Long, uniffiFutureCallback: UniffiForeignFutureCompleteRustBuffer, `uniffiCallbackData`: Long, uniffiOutDroppedCallback: UniffiForeignFutureDroppedCallbackStruct) {
                val uniffiObj = WsClientHandles.handleMap.get(uniffiHandle)
                // url and headers reach connect as raw RustBuffers; nothing is lifted in this
                // callback.
                val makeCall = suspend {
                    uniffiObj.`connect`(
                        `url`,
                        `headers`,
                        `maxMessageSize`,
                    )
                }
                val uniffiHandleSuccess = RoomBgLibrary(uniffiFutureCallback, uniffiCallbackData)
                val uniffiHandleError = ConnectErrorHandler(uniffiFutureCallback, uniffiCallbackData)

                val uniffiRustCallAsync =
                    GlobalScope.launch {
                        try {
                            uniffiHandleSuccess(makeCall())
                        } catch (e: Exception) {
                            uniffiHandleError(CallStatusFactory.createUnexpectedStatus(e))
                        }
                    }
                // The out-struct is filled synchronously before this callback returns, while the
                // coroutine may still be running.
                val uniffiHandle = UniffiForeignFutureHandleMap.handleMap.insert(uniffiRustCallAsync)
                uniffiOutDroppedCallback.uniffiSetValue(UniffiForeignFutureDroppedCallbackStruct(uniffiHandle, uniffiForeignFutureDroppedCallbackImpl))
            }
    }
}
