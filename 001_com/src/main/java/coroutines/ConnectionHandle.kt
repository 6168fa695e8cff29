// Written from its callers (ConnectionErrorConverter, ErrorLiftFunction, RoomBgLibrary) for LiveKit's generated
// bindings of livekit_net (io.livekit:livekit-uniffi), which are not served here: what WsClient.connect hands back,
// a WebSocket connection, Rust-side (WsConnection) or Kotlin-side (kept in FfiObjectFactory's handle map).
package coroutines

data class ConnectionHandle(var connection: Handle)

// The same value under the names the error lifter and the callback glue give it.
typealias ConnectionException = ConnectionHandle
