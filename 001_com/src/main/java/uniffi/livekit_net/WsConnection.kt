/*
 * Wraps a native connection handle whose release is registered with the library cleaner. close
 * marks the object destroyed and drops its own reference from the call counter, and cleanup runs
 * once the counter reaches zero. uniffiCloneHandle asks Rust for another handle.
 */
package uniffi.livekit_net

import coroutines.Cleanable
import coroutines.Handle
import runtime.CleanerAction
import runtime.InternalException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class WsConnection(handle: Long) : AutoCloseable, Handle {

    @JvmField val wasDestroyed = AtomicBoolean(false)
    @JvmField val callCounter = AtomicLong(1)
    @JvmField val handle: Long = handle
    @JvmField val cleanable: Cleanable? = UniffiLib.cleaner.register(this, CleanerAction(handle, 2))

    @Synchronized
    override fun close() {
        // compareAndSet ensures that repeated close calls drop the reference only once.
        if (wasDestroyed.compareAndSet(false, true) && callCounter.decrementAndGet() == 0L) {
            cleanable?.clean()
        }
    }

    fun uniffiCloneHandle(): Long {
        if (handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object")
        }
        val status = UniffiRustCallStatus()
        val clonedHandle = UniffiLib.uniffi_livekit_net_fn_clone_wsconnection(handle, status)
        RustCallHelper.checkCallStatus(UnexpectedCallErrorHandler, status)
        return clonedHandle
    }
}
