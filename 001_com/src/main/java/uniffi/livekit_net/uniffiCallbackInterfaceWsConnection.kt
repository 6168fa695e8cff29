/*
 * Exposes a Kotlin WsConnection to Rust as callbacks. free and clone act on the connection handle
 * map, and send, recv and closeConnection each run one connection call asynchronously. Every async
 * callback looks up the connection by handle, wraps the call in a suspend lambda and launches it
 * in GlobalScope. It then completes the Rust future through a success or an error handler bound to
 * the same callback and callbackData. send and closeConnection complete a void future, while recv
 * completes one that carries a RustBuffer.
 */
package uniffi.livekit_net

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal object uniffiCallbackInterfaceWsConnection {
    /**
     * Rust calls this when it releases a handle; the only effect is removing the map entry.
     */
    internal object uniffiFree : UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            WsConnectionHandles.handleMap.remove(handle)
        }
    }

    /**
     * Returns whatever handle the map's clone produces for Rust's copy of the connection.
     */
    internal object uniffiClone : UniffiCallbackInterfaceClone {
        override fun callback(handle: Long): Long = WsConnectionHandles.handleMap.clone(handle)
    }

    internal object send : UniffiCallbackInterfaceWsConnectionMethod0 {
        override fun callback(`uniffiHandle`: Long, `frame`: RustBuffer.ByValue, uniffiFutureCallback: UniffiForeignFutureCompleteVoid, `uniffiCallbackData`: Long, uniffiOutDroppedCallback: UniffiForeignFutureDroppedCallbackStruct) {
                val uniffiObj = WsConnectionHandles.handleMap.get(uniffiHandle)
                val makeCall = suspend {
                    // The frame buffer is handed to send as it arrived, without lifting.
                    uniffiObj.`send`(
                        `frame`,
                    )
                }
                val uniffiHandleSuccess = SendSuccessHandler(uniffiFutureCallback, uniffiCallbackData)
                val uniffiHandleError = SendErrorHandler(uniffiFutureCallback, uniffiCallbackData)

                val uniffiRustCallAsync =
                    GlobalScope.launch {
                        // Any Exception from send becomes an unexpected-error status for the void
                        // future.
                        try {
                            uniffiHandleSuccess(makeCall())
                        } catch (e: Exception) {
                            uniffiHandleError(CallStatusFactory.createUnexpectedStatus(e))
                        }
                    }
                // The job handle is kept so the dropped callback can find this coroutine later.
                val uniffiHandle = UniffiForeignFutureHandleMap.handleMap.insert(uniffiRustCallAsync)
                uniffiOutDroppedCallback.uniffiSetValue(UniffiForeignFutureDroppedCallbackStruct(uniffiHandle, uniffiForeignFutureDroppedCallbackImpl))
            }
    }

    internal object recv : UniffiCallbackInterfaceWsConnectionMethod1 {
        override fun callback(`uniffiHandle`: Long, uniffiFutureCallback: UniffiForeignFutureCompleteRustBuffer, `uniffiCallbackData`: Long, uniffiOutDroppedCallback: UniffiForeignFutureDroppedCallbackStruct) {
                // recv takes no arguments, so only the handle and the completion data come from
                // Rust.
                val uniffiObj = WsConnectionHandles.handleMap.get(uniffiHandle)
                val makeCall = suspend {
                    uniffiObj.`recv`(
                    )
                }
                // A successful recv result is passed straight to RecvSuccessHandler, which
                // completes the RustBuffer future.
                val uniffiHandleSuccess = RecvSuccessHandler(uniffiFutureCallback, uniffiCallbackData)
                val uniffiHandleError = FriendRequest(uniffiFutureCallback, uniffiCallbackData)

                val uniffiRustCallAsync =
                    GlobalScope.launch {
                        try {
                            uniffiHandleSuccess(makeCall())
                        } catch (e: Exception) {
                            // A failed or interrupted recv returns an empty buffer with status 2
                            // and the exception's text.
                            uniffiHandleError(CallStatusFactory.createUnexpectedStatus(e))
                        }
                    }
                // Every launched recv job is registered, even if it has already finished.
                val uniffiHandle = UniffiForeignFutureHandleMap.handleMap.insert(uniffiRustCallAsync)
                uniffiOutDroppedCallback.uniffiSetValue(UniffiForeignFutureDroppedCallbackStruct(uniffiHandle, uniffiForeignFutureDroppedCallbackImpl))
            }
    }

    internal object closeConnection : UniffiCallbackInterfaceWsConnectionMethod2 {
        override fun callback(`uniffiHandle`: Long, uniffiFutureCallback: UniffiForeignFutureCompleteVoid, `uniffiCallbackData`: Long, uniffiOutDroppedCallback: UniffiForeignFutureDroppedCallbackStruct) {
                // closeConnection takes no arguments beyond the handle.
                val uniffiObj = WsConnectionHandles.handleMap.get(uniffiHandle)
                val makeCall = suspend {
                    uniffiObj.`closeConnection`(
                    )
                }
                // On success, CreateRoomRequest writes a default status and completes the void
                // future.
                val uniffiHandleSuccess = CreateRoomRequest(uniffiFutureCallback, uniffiCallbackData)
                val uniffiHandleError = CloseErrorHandler(uniffiFutureCallback, uniffiCallbackData)

                val uniffiRustCallAsync =
                    GlobalScope.launch {
                        try {
                            uniffiHandleSuccess(makeCall())
                        } catch (e: Exception) {
                            uniffiHandleError(CallStatusFactory.createUnexpectedStatus(e))
                        }
                    }
                // The handle is written to the out-struct before returning, even if the coroutine
                // has already completed.
                val uniffiHandle = UniffiForeignFutureHandleMap.handleMap.insert(uniffiRustCallAsync)
                uniffiOutDroppedCallback.uniffiSetValue(UniffiForeignFutureDroppedCallbackStruct(uniffiHandle, uniffiForeignFutureDroppedCallbackImpl))
            }
    }
}
