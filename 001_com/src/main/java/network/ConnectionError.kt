// Stand-in for LiveKit's generated UniFFI bindings (io.livekit:livekit-uniffi), which are not served here: the name
// livekit_net's glue gives what WsClient.connect hands back (coroutines.ConnectionHandle); the rest of this package
// is in stubs/src/main/java/network.
package network

typealias ConnectionError = coroutines.ConnectionHandle
