package io.livekit.uniffi

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

open class TextStreamReader : Disposable, AutoCloseable, TextStreamReaderInterface {
    /**
     * A NoHandle instance has handle 0 and no cleaner. Its clean action does nothing, and
     * uniffiCloneHandle() throws.
     */
    constructor(noHandle: NoHandle) {
        this.handle = 0
        this.cleanable = null
    }

    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        // The clean action holds only the handle, not this object, so it does not keep the object
        // reachable. If destroy() is never called, the handle is freed once the object is
        // collected.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    /**
     * Starts at 1 for the object's own reference. destroy() removes that one, and each in-flight
     * call adds one more.
     */
    private val callCounter: AtomicLong = AtomicLong(1)

    val handle: Long

    val cleanable: UniffiCleaner.Cleanable?

    class UniffiCleanAction(
        private val handle: Long,
    ) : Runnable {
        override fun run() {
            if (handle == 0.toLong()) {
                return
            }
            val status = UniffiRustCallStatus()
            UniffiLib.uniffi_livekit_uniffi_fn_free_textstreamreader(handle, status).also {
                uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            }
        }
    }

    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                // If calls are still running, the last one to finish frees the handle. For
                // example, a count of 2 goes to 1 here and reaches 0 in that call's finally block.
                this.cleanable?.clean()
            }
        }
    }

    @Synchronized
    override fun close() {
        this.destroy()
    }

    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            // Once the count is 0 the handle may already be freed, so no new call may start.
            val c = this.callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (!this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // Each call gets its own clone of the handle. The original stays owned by this object
            // until the cleaner runs.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                this.cleanable?.clean()
            }
        }
    }

       /**
     * Returns metadata about the text stream.
     */override fun `info`(): TextStreamInfo {
            return FfiConverterTypeTextStreamInfo.lift(
    callWithHandle {
    val _status = UniffiRustCallStatus()
    val _value = UniffiLib.uniffi_livekit_uniffi_fn_method_textstreamreader_info(
        it, _status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    _value
    }
)
    }
    
        
    @Throws(DataStreamException::class, kotlin.coroutines.cancellation.CancellationException::class)
    
     /**
     * Returns the next text chunk from the stream.
     *
     * # Returns
     * The next chunk of text, or null if the stream is complete
     */override suspend fun `next`(): String?  = 
        uniffiRustCallAsync(
        callWithHandle {
        // callWithHandle returns once the future is created, so the counter is held for that step
        // and not while the call is awaited.
        UniffiLib.uniffi_livekit_uniffi_fn_method_textstreamreader_next(
            it
        )
    },
        { future, callback, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_livekit_uniffi_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterOptionalString.lift(it) },
        // Error handler
        DataStreamException.ErrorHandler,
        )
    
        
    @Throws(DataStreamException::class, kotlin.coroutines.cancellation.CancellationException::class)
    
     /**
     * Reads all remaining text chunks from the stream and returns the complete text.
     *
     * # Returns
     * The complete text content received from the stream
     */override suspend fun `readAll`(): kotlin.String  = 
        uniffiRustCallAsync(
        callWithHandle {
        UniffiLib.uniffi_livekit_uniffi_fn_method_textstreamreader_read_all(
            it
        )
    },
        { future, callback, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_poll_rust_buffer(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_complete_rust_buffer(future, continuation) },
        { future -> UniffiLib.ffi_livekit_uniffi_rust_future_free_rust_buffer(future) },
        // lift function
        { FfiConverterString.lift(it) },
        // Error handler
        DataStreamException.ErrorHandler,
        )

    fun uniffiCloneHandle(): Long {
        if (handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object")
        }
        val status = UniffiRustCallStatus()
        val cloned = UniffiLib.uniffi_livekit_uniffi_fn_clone_textstreamreader(handle, status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        return cloned
    }
    
    companion object
    
}
