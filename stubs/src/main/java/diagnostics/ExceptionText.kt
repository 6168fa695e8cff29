// Stand-in for the generated UniFFI bindings of LiveKit's Rust core (io.livekit:livekit-uniffi), which is not
// served here: the text a callback reports to Rust for an unexpected exception.
package diagnostics

object ExceptionText {
    // Guess: the generated callbacks report an unexpected exception as its toString().
    @JvmStatic
    fun describe(e: Throwable): String = e.toString()
}
