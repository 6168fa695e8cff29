/*
 * Wraps a native outgoing data stream manager, held as a numeric handle, and exposes its send and
 * stream operations as Kotlin suspend functions. Each operation goes through callWithHandle, which
 * counts the call as in flight and passes a cloned handle to a native call that returns a future.
 * The three lambdas poll, complete and free that future, and the result is then lifted into a
 * Kotlin type; errors go through DataStreamException.ErrorHandler. callCounter holds one reference
 * for the object itself plus one for each in-flight call. The native object is freed through
 * cleanable when destroy or the last in-flight call brings the counter to zero.
 */
package io.livekit.uniffi

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import uniffi.livekit_common.FfiConverterByteArray

open class OutgoingDataStreamManager: Disposable, AutoCloseable, OutgoingDataStreamManagerInterface
     {

    // Lowers both delegates across the boundary, asks the native side to build the manager, and
    // checks the call status before the returned handle is passed to the handle-taking
    // constructor.
    constructor(delegate: OutgoingDataStreamManagerDelegate, registry: RemoteParticipantRegistryDelegate) :
        this(UniffiWithHandle, UniffiRustCallStatus().let { _status ->
    val newHandle = UniffiLib.uniffi_livekit_uniffi_fn_constructor_outgoingdatastreammanager_new( FfiConverterTypeOutgoingDataStreamManagerDelegate.lower(delegate),FfiConverterTypeRemoteParticipantRegistryDelegate.lower(registry), _status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    newHandle
})

    // Constructor for a "no-handle" object.
    constructor(noHandle: NoHandle) {
        // A zero handle with no cleanable marks an unusable object: uniffiCloneHandle throws on
        // it, and UniffiCleanAction skips the free for handle zero.
        this.handle = 0
        this.cleanable = null
    }

    internal constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        // The cleaner keeps only the handle, so the native free can still run once this wrapper
        // becomes unreachable, even if destroy is never called.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    // The byte array and options are lowered, and the native future yields a buffer that is lifted
    // into ByteStreamInfo.
    override suspend fun `sendBytes`(`bs`: kotlin.ByteArray, `options`: StreamByteOptions): ByteStreamInfo {
        // Call the (source) exported function
        return uniffiRustCallAsync(
            callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_livekit_uniffi_fn_method_outgoingdatastreammanager_send_bytes(
                uniffiHandle,
                    FfiConverterByteArray.lower(`bs`), 
                    FfiConverterTypeStreamByteOptions.lower(`options`), 
            )
            },
            { future, callback, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_livekit_uniffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterTypeByteStreamInfo.lift(it) },
            // Error FFI converter
            DataStreamException.ErrorHandler,
        )
    }

    
    // Same flow as sendBytes, except that a file path string is lowered in place of the bytes.
    override suspend fun `sendFile`(`path`: kotlin.String, `options`: StreamByteOptions): ByteStreamInfo {
        // Call the (source) exported function
        return uniffiRustCallAsync(
            callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_livekit_uniffi_fn_method_outgoingdatastreammanager_send_file(
                uniffiHandle,
                    FfiConverterString.lower(`path`), 
                    FfiConverterTypeStreamByteOptions.lower(`options`), 
            )
            },
            { future, callback, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_livekit_uniffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterTypeByteStreamInfo.lift(it) },
            // Error FFI converter
            DataStreamException.ErrorHandler,
        )
    }

    
    // Same buffer-returning future flow, lifted into TextStreamInfo.
    override suspend fun `sendText`(`text`: kotlin.String, `options`: StreamTextOptions): TextStreamInfo {
        // Call the (source) exported function
        return uniffiRustCallAsync(
            callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_livekit_uniffi_fn_method_outgoingdatastreammanager_send_text(
                uniffiHandle,
                    FfiConverterString.lower(`text`), 
                    FfiConverterTypeStreamTextOptions.lower(`options`), 
            )
            },
            { future, callback, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_poll_rust_buffer(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_complete_rust_buffer(future, continuation) },
            { future -> UniffiLib.ffi_livekit_uniffi_rust_future_free_rust_buffer(future) },
            // lift function
            { FfiConverterTypeTextStreamInfo.lift(it) },
            // Error FFI converter
            DataStreamException.ErrorHandler,
        )
    }

    
    // Uses the u64 future functions because the native result is a handle, which is lifted into a
    // ByteStreamWriter object rather than decoded from a buffer.
    override suspend fun `streamBytes`(`options`: StreamByteOptions): ByteStreamWriter {
        // Call the (source) exported function
        return uniffiRustCallAsync(
            callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_livekit_uniffi_fn_method_outgoingdatastreammanager_stream_bytes(
                uniffiHandle,
                    FfiConverterTypeStreamByteOptions.lower(`options`), 
            )
            },
            { future, callback, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_poll_u64(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_complete_u64(future, continuation) },
            { future -> UniffiLib.ffi_livekit_uniffi_rust_future_free_u64(future) },
            // lift function
            { FfiConverterTypeByteStreamWriter.lift(it) },
            // Error FFI converter
            DataStreamException.ErrorHandler,
        )
    }

    
    // Same handle-returning flow as streamBytes, lifted into a TextStreamWriter.
    override suspend fun `streamText`(`options`: StreamTextOptions): TextStreamWriter {
        // Call the (source) exported function
        return uniffiRustCallAsync(
            callWithHandle { uniffiHandle ->
            UniffiLib.uniffi_livekit_uniffi_fn_method_outgoingdatastreammanager_stream_text(
                uniffiHandle,
                    FfiConverterTypeStreamTextOptions.lower(`options`), 
            )
            },
            { future, callback, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_poll_u64(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_complete_u64(future, continuation) },
            { future -> UniffiLib.ffi_livekit_uniffi_rust_future_free_u64(future) },
            // lift function
            { FfiConverterTypeTextStreamWriter.lift(it) },
            // Error FFI converter
            DataStreamException.ErrorHandler,
        )
    }

    

    /**
     * Runs [block] with a cloned handle while keeping this object alive.
     */
    @Suppress("NOTHING_TO_INLINE")
    internal inline fun <T> callWithHandle(block: (handle: Long) -> T): T {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            // Zero means the object was destroyed and its last reference is gone, so no new call
            // may start.
            val c = this.callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Refuses to increment past Long.MAX_VALUE so the counter cannot wrap to a negative
            // value.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
            // If another thread changed the counter between get and compareAndSet, the loop
            // re-reads it and checks again.
            if (this.callCounter.compareAndSet(c, c + 1L)) {
                break
            }
        } while (true)

        try {
            // The counter stays raised while the handle is cloned and block runs, so a concurrent
            // destroy cannot free the native object during the call.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // If destroy ran during this call, this decrement reaches zero and frees the
                // object here. For example, the counter starts at 1, a call raises it to 2,
                // destroy drops it to 1, and the call's end drops it to 0.
                cleanable?.clean()
            }
        }
    }

    // Static nested class so the clean action does not capture `this`.
    class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            if (handle == 0.toLong()) {
                // Fake object created with `NoHandle`, don't try to free.
                return;
            }
            val status = UniffiRustCallStatus()
            // Releases this wrapper's native reference, then checks the status of that release.
            UniffiLib.uniffi_livekit_uniffi_fn_free_outgoingdatastreammanager(handle, status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        }
    }

    override fun destroy() {
        // The flag lets only the first destroy or close drop the initial count, so repeated calls
        // do nothing.
        if (wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of `1`
            // set at the start.
            if (callCounter.decrementAndGet() == 0L) {
                // Cleans now only if no call is in flight; otherwise the last callWithHandle to
                // finish does it.
                cleanable?.clean()
            }
        }
    }

    @Synchronized
    override fun close() {
        // Lets the object be used with Kotlin's use block and other AutoCloseable handling.
        this.destroy()
    }

    fun uniffiCloneHandle(): Long {
        if (handle == 0.toLong()) {
            // A NoHandle object has no native object to clone, so it cannot serve any call.
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        val status = UniffiRustCallStatus()
        // Each call gets its own cloned handle, which is passed straight into the native method.
        val clonedHandle = UniffiLib.uniffi_livekit_uniffi_fn_clone_outgoingdatastreammanager(handle, status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        return clonedHandle
    }

    val handle: Long
    val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed = AtomicBoolean(false)
    // Starts at 1 for the reference the object holds until destroy; each in-flight call adds one
    // more.
    private val callCounter = AtomicLong(1L)

    companion object

}
