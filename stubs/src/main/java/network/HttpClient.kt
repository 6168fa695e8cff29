// Stand-in for the generated UniFFI bindings of LiveKit's Rust core (io.livekit:livekit-uniffi), component
// livekit_net, which is not served here: the HTTP client Kotlin implements for Rust, as its callback glue calls it.
package network

import coroutines.AccountFields
import coroutines.HttpHeader

typealias HttpMessage = coroutines.HttpMessage

interface HttpClient {
    suspend fun request(method: AccountFields, url: String, headers: List<HttpHeader>, body: ByteArray): HttpMessage
}
