/*
 * Sends bytes over a WsConnection and suspends until the Rust send future finishes. The bytes are
 * lifted from a RustBuffer and lowered again for the call. The connection's call counter stays
 * above zero while the handle is cloned and the call starts, so a concurrent destroy cannot run
 * the cleaner in the middle.
 */
package uniffi.livekit_net

import coroutines.ChannelException
import coroutines.Cleanable
import coroutines.FutureCallbacks
import coroutines.FutureCompletion
import coroutines.Operation
import coroutines.WsConnectionInterface
import java.util.concurrent.atomic.AtomicLong

suspend fun WsSendContinuation(`wsConnection`: WsConnectionInterface ,`bytes`: RustBuffer.ByValue ) : Unit {
    val data = FfiConverterHelper.liftFromRustBuffer(FfiConverterByteArray, `bytes`) as ByteArray
    val connection = `wsConnection` as WsConnection
    // Take a reference on the connection so it cannot be destroyed while the call runs
    var callCounter: AtomicLong
    var cleanable: Cleanable?
    var current: Long
    // Retries until compareAndSet wins. A counter of 0 means the connection is destroyed, and
    // Long.MAX_VALUE would wrap on increment.
    do {
        callCounter = connection.callCounter
        cleanable = connection.cleanable
        current = callCounter.get()
        if (current == 0L) {
            throw IllegalStateException(WsConnection::class.java.simpleName + " object has already been destroyed")
        }
        if (current == Long.MAX_VALUE) {
            throw IllegalStateException(WsConnection::class.java.simpleName + " call counter would overflow")
        }
    } while (!callCounter.compareAndSet(current, current + 1L))
    val futureHandle = try {
        val handle = connection.uniffiCloneHandle()
        UniffiLib.INSTANCE.uniffi_livekit_net_fn_method_wsconnection_send(handle, FfiConverterByteArray.lowerIntoRustBuffer(data))
    } finally {
        // Whichever caller brings the counter to 0 runs the cleaner, whether or not the call above
        // threw.
        if (callCounter.decrementAndGet() == 0L) {
            cleanable?.clean()
        }
    }
    // Drive the Rust future to completion, mapping its errors through ChannelException
    RustCallHelper.uniffiRustCallAsync(futureHandle, Operation.poll, FutureCompletion.complete, FutureCallbacks.release, FutureCallbacks.liftResult, ChannelException.CLOSED)
}
