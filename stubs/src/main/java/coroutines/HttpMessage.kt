// Stand-in for the generated UniFFI bindings of LiveKit's Rust core (io.livekit:livekit-uniffi), component
// livekit_net, which is not served here: the records, enum and interface its callback glue names, and the functions
// of a Rust-side WebSocket send. Only the members called; the native library they reach is not on this machine.
package coroutines

import uniffi.livekit_common.UniffiLib
import uniffi.livekit_net.RustBuffer
import uniffi.livekit_net.UniffiRustCallStatus
import uniffi.livekit_net.UniffiRustFutureContinuationCallback

/** An HTTP reply as Kotlin's HttpClient hands it to Rust: status, headers, body. */
data class HttpMessage(var status: Short, var headers: List<HttpHeader>, var body: ByteArray)

// The element type of a header list; the tree reads its name and value but names no type for it.
data class HttpHeader(var name: String, var value: String)

// The enum EnumConverter carries (the HTTP client's request method); its constants are not in the tree.
enum class AccountFields

/** A WebSocket connection Kotlin implements for Rust; frames arrive as Rust's buffers. */
interface WsConnectionInterface {
    suspend fun send(frame: RustBuffer.ByValue)

    suspend fun recv(): ByteArray?

    suspend fun closeConnection()
}

/** The poll, complete, free and lift steps of a Rust future with no value, as uniffiRustCallAsync takes them. */
object Operation {
    val poll: (Long, Any, Long) -> Unit = { future, callback, data ->
        UniffiLib.ffi_livekit_net_rust_future_poll_void(future, callback as UniffiRustFutureContinuationCallback, data)
    }
}

object FutureCompletion {
    val complete: (Long, UniffiRustCallStatus) -> Unit = { future, status -> UniffiLib.ffi_livekit_net_rust_future_complete_void(future, status) }
}

object FutureCallbacks {
    val release: (Long) -> Unit = { future -> UniffiLib.ffi_livekit_net_rust_future_free_void(future) }
    val liftResult: (Unit) -> Unit = {}
}
