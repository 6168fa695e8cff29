// Stand-in for LiveKit's generated UniFFI bindings (io.livekit:livekit-uniffi), which are not served here, written
// from its callers (ConnectionErrorConverter, ErrorLiftFunction, RoomBgLibrary): what livekit_net's WsClient.connect
// hands back, a WebSocket connection, Rust-side (WsConnection) or Kotlin-side (in FfiObjectFactory's handle map).
package coroutines

data class ConnectionHandle(var connection: Handle)

// The same value under the names the error lifter and the callback glue give it.
typealias ConnectionException = ConnectionHandle
