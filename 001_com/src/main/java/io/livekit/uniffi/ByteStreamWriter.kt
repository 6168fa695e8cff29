/*
 * Wraps a handle to a native byte-stream writer so Kotlin code can write bytes, close the stream
 * with or without a reason, check whether it is open, and read its info. Every method runs its
 * native call through callWithHandle. That helper raises a call counter, clones the handle for the
 * call and lowers the counter again afterwards. The counter starts at 1 for the owner's own
 * reference, and destroy removes that reference once. Whichever of destroy or the last call in
 * flight brings the counter to zero triggers the cleaner, which frees the native object.
 */
package io.livekit.uniffi

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import uniffi.livekit_common.FfiConverterByteArray

// The ByteStreamWriter class used by the FFI.
public open class ByteStreamWriter: Disposable, AutoCloseable, ByteStreamWriterInterface
{
    // The NoHandle form has handle 0 and no cleanable, so a zero count cleans nothing and
    // uniffiCloneHandle throws on it.
    public constructor(noHandle: NoHandle) {
        this.handle = 0
        this.cleanable = null
    }

    // Registers the free action with the shared cleaner, so the native object is released either
    // by an explicit destroy or once this wrapper becomes unreachable.
    public constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    val handle: Long
    val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed = AtomicBoolean(false)
    // Starts at 1 for the owner's reference, and each call in flight adds one, so the count
    // reaches 0 only after destroy and every pending call have finished.
    private val callCounter = AtomicLong(1L)

    // Frees the native object once no references to it are left.
    class UniffiCleanAction(private val handle: Long): Runnable {
        override fun run() {
            // Zero marks the NoHandle form, which owns nothing to free.
            if (handle == 0.toLong()) {
                return;
            }
            val status = UniffiRustCallStatus()
            UniffiLib.uniffi_livekit_uniffi_fn_free_bytestreamwriter(handle, status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        }
    }

    // Asks the native side for a fresh handle to the same object for one call to consume, and any
    // failure is raised through the null error handler.
    fun uniffiCloneHandle(): Long {
        if (handle == 0.toLong()) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        val status = UniffiRustCallStatus()
        return UniffiLib.uniffi_livekit_uniffi_fn_clone_bytestreamwriter(handle, status)
            .also {
                uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            }
    }

    /**
     * Same as [destroy].
     */
    @Synchronized
    override fun close() {
        this.destroy()
    }

    override fun destroy() {
        // The compareAndSet lets repeated destroy or close calls drop the owner's reference only
        // once; for example, with one call in flight the count goes from 2 to 1, and that call's
        // finally block does the freeing.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    /**
     * Runs the block with a cloned handle while holding a call reference,
     * so that `destroy` cannot release the native object during the block.
     */
    internal inline fun <R> callWithHandle(block: (Long) -> R): R {
        // A compare-and-set retry loop is used instead of a plain increment, so a counter already
        // at 0 is never revived after destruction.
        while (true) {
            val c = callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this::class.java.simpleName} object has already been destroyed")
            }
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this::class.java.simpleName} call counter would overflow")
            }
            if (callCounter.compareAndSet(c, c + 1)) {
                break
            }
        }

        try {
            // The handle is cloned only after the counter has been raised, so the native object
            // cannot be freed between the check and the clone.
            return block(this.uniffiCloneHandle())
        } finally {
            // Reaching 0 here means destroy ran during the call, so this last caller does the
            // freeing.
            if (callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun closeStream() {
    // The handle is cloned and the native call started while the first argument is built, then the
    // void poll, complete and free functions drive the future, and errors are mapped through
    // DataStreamException.
    return uniffiRustCallAsync(
        callWithHandle {
        UniffiLib.uniffi_livekit_uniffi_fn_method_bytestreamwriter_close(
            it,
            
        )
        },
        { future, callback, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_livekit_uniffi_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        DataStreamException.ErrorHandler,
    )

    }
    

    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun closeWithReason(`reason`: kotlin.String) {
    // Same pattern as closeStream, with the reason lowered through FfiConverterString and passed
    // alongside the cloned handle.
    return uniffiRustCallAsync(
        callWithHandle {
        UniffiLib.uniffi_livekit_uniffi_fn_method_bytestreamwriter_close_with_reason(
            it,
            FfiConverterString.lower(`reason`),
        )
        },
        { future, callback, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_livekit_uniffi_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        DataStreamException.ErrorHandler,
    )

    }
    

    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun isOpen(): kotlin.Boolean {
    // The boolean comes back as an i8 future and is lifted with FfiConverterBoolean, and failures
    // use the null error handler rather than DataStreamException.
    return uniffiRustCallAsync(
        callWithHandle {
        UniffiLib.uniffi_livekit_uniffi_fn_method_bytestreamwriter_is_open(
            it,
            
        )
        },
        { future, callback, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_poll_i8(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_complete_i8(future, continuation) },
        { future -> UniffiLib.ffi_livekit_uniffi_rust_future_free_i8(future) },
        // lift function
        { FfiConverterBoolean.lift(it) },
        // Error FFI converter
        UniffiNullRustCallStatusErrorHandler,
    )

    }
    

    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE")
    override suspend fun write(`bytes`: kotlin.ByteArray) {
    // Same async pattern as closeStream, with the bytes lowered through FfiConverterByteArray
    // before the native write starts.
    return uniffiRustCallAsync(
        callWithHandle {
        UniffiLib.uniffi_livekit_uniffi_fn_method_bytestreamwriter_write(
            it,
            FfiConverterByteArray.lower(`bytes`),
        )
        },
        { future, callback, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_poll_void(future, callback, continuation) },
        { future, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_complete_void(future, continuation) },
        { future -> UniffiLib.ffi_livekit_uniffi_rust_future_free_void(future) },
        // lift function
        { Unit },
        // Error FFI converter
        DataStreamException.ErrorHandler,
    )

    }
    

    // Runs synchronously: the native call fills status and uniffiCheckCallStatus throws on
    // failure, and only after the counted section ends is the raw value lifted into a
    // ByteStreamInfo.
    open override fun info(): ByteStreamInfo {
    return FfiConverterTypeByteStreamInfo.let {
        callWithHandle {
        val status = UniffiRustCallStatus()
        UniffiLib.uniffi_livekit_uniffi_fn_method_bytestreamwriter_info(
            it,
            status
            )
            .also {
                uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            }
        }.let {
            it.let { v -> FfiConverterTypeByteStreamInfo.lift(v) }
        }
    }
    }

    companion object
}
