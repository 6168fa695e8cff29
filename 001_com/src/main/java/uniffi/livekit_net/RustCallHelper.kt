/*
 * Bridges Rust calls into Kotlin. checkCallStatus turns a returned status into either success or a
 * thrown exception. uniffiRustCallAsync drives a Rust future by suspending until each poll reports
 * progress, then completes the future, checks the status and lifts the result. Suspended
 * continuations wait in pollCallback under the handles passed to Rust.
 */
package uniffi.livekit_net

import kotlinx.coroutines.suspendCancellableCoroutine
import runtime.HandleMap
import runtime.InternalException
import kotlin.coroutines.Continuation

// Contains helper methods for calling the Rust API
public object RustCallHelper {
    // Check RustCallStatus and call the error handler if needed
    internal fun <E : Exception> checkCallStatus(errorHandler: UniffiRustCallStatusErrorHandler<E>, status: UniffiRustCallStatus) {
        if (status.isSuccess()) {
            return
        } else if (status.isError()) {
            throw errorHandler.lift(status.error_buf)
        } else if (status.isPanic()) {
            // An empty buffer carries no panic message.
            if (status.error_buf.len > 0L) {
                val errorBuf = status.error_buf
                val message = try {
                    val bytes = ByteArray(errorBuf.len.toInt())
                    errorBuf.asByteBuffer()!!.get(bytes)
                    String(bytes, Charsets.UTF_8)
                } finally {
                    // The buffer is freed even if reading the message fails, so a panic does not
                    // leave its buffer allocated.
                    RustBufferHelper.free(errorBuf)
                }
                throw InternalException(message)
            } else {
                throw InternalException("Rust panic")
            }
        } else {
            throw InternalException("Unknown rust call status: ${status.code}", 1)
        }
    }

    val pollCallback: HandleMap<Continuation<Byte>> = HandleMap(1)
    val freeCallback: HandleMap<Any> = HandleMap(1)

    internal suspend fun <F, T, E : Exception> uniffiRustCallAsync(
        rustFuture: Long,
        pollFunc: (Long, Any, Long) -> Unit,
        completeFunc: (Long, UniffiRustCallStatus) -> F,
        freeFunc: (Long) -> Unit,
        liftFunc: (F) -> T,
        errorHandler: UniffiRustCallStatusErrorHandler<E>
    ): T {
        try {
            do {
                // Each poll registers a fresh continuation, because a resumed continuation cannot
                // be resumed again.
                val pollResultByte = suspendCancellableCoroutine<Byte> { continuation ->
                    val handle = pollCallback.insert(continuation)
                    pollFunc(rustFuture, uniffiRustFutureContinuationCallbackImpl, handle)
                }
            // A poll result of zero means the future is ready.
            } while (pollResultByte != 0.toByte())

            var status = UniffiRustCallStatus()
            val returnValue = completeFunc(rustFuture, status)
             checkCallStatus(errorHandler, status)
             return liftFunc(returnValue)
        } finally {
            // The future is freed whether completion succeeds, the status check throws or the
            // coroutine is cancelled while suspended.
            freeFunc(rustFuture)
        }
    }
}
