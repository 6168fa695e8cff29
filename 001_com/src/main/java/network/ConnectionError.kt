// A name LiveKit's generated bindings of livekit_net (io.livekit:livekit-uniffi) give what WsClient.connect hands
// back (see coroutines.ConnectionHandle); the rest of this package is in stubs/src/main/java/network.
package network

typealias ConnectionError = coroutines.ConnectionHandle
