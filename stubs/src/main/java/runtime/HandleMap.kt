// Stand-in for the generated UniFFI runtime of LiveKit's Rust core (io.livekit:livekit-uniffi), which is not
// served here: the handle map, the internal error and livekit_net's clean action, as the bindings call them.
package runtime

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/** An error of the bindings themselves (a bad handle, an unexpected call status). */
class InternalException(message: String) : Exception(message) {
    // Guess: two call sites pass a second number (1 or 2) that the tree never reads; it is kept unread.
    constructor(message: String, @Suppress("UNUSED_PARAMETER") variant: Int) : this(message)
}

/**
 * Kotlin objects handed to Rust by handle. Handles start at [first] and step by 2, so a map started at 1 hands out
 * odd handles only: the bindings read an even handle as a Rust object and an odd one as an entry here.
 */
class HandleMap<T : Any>(first: Long = 1) {
    val map = ConcurrentHashMap<Long, T>()
    private val counter = AtomicLong(first)

    fun insert(obj: T): Long {
        val handle = counter.getAndAdd(2)
        map[handle] = obj
        return handle
    }

    fun clone(handle: Long): Long = insert(map[handle] ?: throw InternalException("UniffiHandleMap.clone: Invalid handle"))

    fun get(handle: Long): T = map[handle] ?: throw InternalException("UniffiHandleMap.get: Invalid handle")

    fun remove(handle: Long): T = map.remove(handle) ?: throw InternalException("UniffiHandleMap: Invalid handle")
}

/** Frees a livekit_net object once it is unreachable; [kind] names the object (2: WsConnection, the one made here). */
class CleanerAction(private val handle: Long, private val kind: Int) : Runnable {
    override fun run() {
        if (handle == 0L) return
        when (kind) {
            2 -> uniffi.livekit_net.uniffiRustCall { uniffi.livekit_common.UniffiLib.INSTANCE.uniffi_livekit_net_fn_free_wsconnection(handle, it) }
        }
    }
}
