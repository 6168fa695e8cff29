// Stand-in for the generated UniFFI runtime of LiveKit's Rust core (io.livekit:livekit-uniffi), which is not
// served here: what a cleaner registration hands back, as livekit_net's objects keep it.
package coroutines

interface Cleanable {
    fun clean()
}
