/*
 * Wraps a native remote data track handle and forwards each operation through the FFI layer. One
 * constructor registers a cleaner for a real handle, and the other builds an object with handle 0
 * and no cleaner. Each method runs inside callWithHandle, which raises callCounter, passes a
 * cloned handle to the native function, then lowers the counter again. destroy releases the
 * counter's starting 1, so the native free runs when the last call in progress finishes.
 * Suspending methods pass the cloned handle to uniffiRustCallAsync, together with poll, complete
 * and free functions that match the future's result type and a lift that converts the result.
 */
package io.livekit.uniffi

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

open class RemoteDataTrack : Disposable, AutoCloseable, RemoteDataTrackInterface
 {

    @Suppress("UNUSED_PARAMETER")
    /**
     * @suppress
     */
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        // The clean action keeps only the handle value; the cleaner runs it when clean() is
        // called, at the latest once the counter reaches zero.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    @Suppress("UNUSED_PARAMETER")
    /**
     * @suppress
     */
    constructor(noHandle: NoHandle) {
        // Handle 0 marks an object with no native side: uniffiCloneHandle throws for it, and there
        // is nothing to clean.
        this.handle = 0L
        this.cleanable = null
    }

    val handle: Long
    val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed = AtomicBoolean(false)
    // Starts at 1, which stands for the object's own reference; each callWithHandle adds 1 for its
    // duration, and the count reaching 0 triggers clean().
    private val callCounter = AtomicLong(1)

    @Synchronized
    override fun close() {
        this.destroy()
    }

    override fun destroy() {
        // Only allow a single call to destroy()
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // If a call is in progress, the count stays above zero and that call frees the handle.
            // For example, a count of 2 drops to 1 here, and the call's finally block then takes
            // it to 0 and cleans.
            if (this.callCounter.decrementAndGet() == 0L) {
                this.cleanable?.clean()
            }
        }
    }
    @Throws(DataTrackSubscribeException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE", "UNCHECKED_CAST")
    override suspend fun `subscribe`(): DataTrackStream {
        // The counter is lowered as soon as the native call returns the future, not when the
        // future completes; the result arrives as a u64 that is lifted into a DataTrackStream.
        return uniffiRustCallAsync(
            callWithHandle {
                UniffiLib.uniffi_livekit_uniffi_fn_method_remotedatatrack_subscribe(
                    it
                    )
            },
            { future, callback, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_poll_u64(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_complete_u64(future, continuation) },
            { future -> UniffiLib.ffi_livekit_uniffi_rust_future_free_u64(future) },
            // lift function
            { FfiConverterTypeDataTrackStream.lift(it) },
            // Error FFI converter
            DataTrackSubscribeExceptionExternalErrorHandler,
        )
    }
    
    @Throws(DataTrackSubscribeException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE", "UNCHECKED_CAST")
    override suspend fun `subscribeWithOptions`(`options`: DataTrackSubscribeOptions): DataTrackStream {
        return uniffiRustCallAsync(
            callWithHandle {
                // The options are lowered to their FFI form before the native call, inside the
                // counted section.
                UniffiLib.uniffi_livekit_uniffi_fn_method_remotedatatrack_subscribe_with_options(
                    it
                    ,FfiConverterTypeDataTrackSubscribeOptions.lower(`options`))
            },
            { future, callback, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_poll_u64(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_complete_u64(future, continuation) },
            { future -> UniffiLib.ffi_livekit_uniffi_rust_future_free_u64(future) },
            // lift function
            { FfiConverterTypeDataTrackStream.lift(it) },
            // Error FFI converter
            DataTrackSubscribeExceptionExternalErrorHandler,
        )
    }
    
    @Throws(InternalException::class)
    @Suppress("ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE", "UNCHECKED_CAST")
    override suspend fun `waitForUnpublish`()  {
        // Uses the void variants of the future functions, and the lift simply yields Unit.
        return uniffiRustCallAsync(
            callWithHandle {
                UniffiLib.uniffi_livekit_uniffi_fn_method_remotedatatrack_wait_for_unpublish(
                    it
                    ) 
            },
            { future, callback, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_poll_void(future, callback, continuation) },
            { future, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_complete_void(future, continuation) },
            { future -> UniffiLib.ffi_livekit_uniffi_rust_future_free_void(future) },
            // lift function
            { Unit },
            // Error FFI converter
            UniffiNullRustCallStatusErrorHandler,
        )
    }
    
    override fun `info`(): DataTrackInfo {
        // uniffiRustCall supplies the status that the native function fills in, and the returned
        // value is then lifted into a DataTrackInfo.
        return FfiConverterTypeDataTrackInfo.lift(
            callWithHandle {
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_livekit_uniffi_fn_method_remotedatatrack_info(
                        it
                        ,_status)
                }
            }
        )
    }
    
    override fun `isPublished`(): kotlin.Boolean {
        return FfiConverterBoolean.lift(
            callWithHandle {
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_livekit_uniffi_fn_method_remotedatatrack_is_published(
                        it
                        ,_status)
                }
            }
        )
    }
    
    override fun `publisherIdentity`(): kotlin.String {
        return FfiConverterString.lift(
            callWithHandle {
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_livekit_uniffi_fn_method_remotedatatrack_publisher_identity(
                        it
                        ,_status)
                }
            }
        )
    }
    
    override fun `setPipelineOptions`(`options`: RemoteDataTrackPipelineOptions) {
        // There is no return value, so nothing is lifted; only errors reported through the status
        // surface.
        callWithHandle {
            uniffiRustCall() { _status ->
                UniffiLib.uniffi_livekit_uniffi_fn_method_remotedatatrack_set_pipeline_options(
                    it
                    ,FfiConverterTypeRemoteDataTrackPipelineOptions.lower(`options`),_status)
            }
        }
    }
    
    

// Example: a count of 1 is swapped to 2; if another thread changes it to 3 first, the swap fails
// and the loop reads the count again.
@Throws(InternalException::class)
internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
    // Raise the call counter so the handle stays alive during the call;
    // retry while other threads change the counter concurrently.
    do {
        val count = this.callCounter.get()
        // A count of 0 means destroy has already released the last reference, so the handle may
        // already be freed.
        if (count == 0L) {
            throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
        }
        // Stops the count + 1 below from wrapping to a negative value.
        if (count == Long.MAX_VALUE) {
            throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
        }
    } while (!this.callCounter.compareAndSet(count, count + 1L))
    try {
        // The block receives a clone from the native side rather than the stored handle itself.
        return block(this.uniffiCloneHandle())
    } finally {
        // Decrement the call counter, now that the code is finished
        // with the handle.
        if (this.callCounter.decrementAndGet() == 0L) {
            cleanable?.clean()
        }
    }
}

    fun uniffiCloneHandle(): Long {
        // Only objects built with the NoHandle constructor have a handle of 0.
        if (handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object")
        }
        return uniffiRustCall { status ->
            UniffiLib.uniffi_livekit_uniffi_fn_clone_remotedatatrack(handle, status)
        }
    }

    companion object

    class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            // Objects built with the NoHandle constructor register no action, so this check guards
            // only against a zero handle passed in directly.
            if (handle == 0.toLong()) {
                // Fields were 0 initialized, so this object was never initialized
                // and thus doesn't need to be freed.
                return
            }
            uniffiRustCall { status ->
                UniffiLib.uniffi_livekit_uniffi_fn_free_remotedatatrack(handle, status)
            }
        }
    }

}
