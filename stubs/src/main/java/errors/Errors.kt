// Stand-in for the generated UniFFI bindings of LiveKit's Rust core (io.livekit:livekit-uniffi), which is not
// served here: the error types the livekit_uniffi component names from its sibling components.
package errors

typealias InternalException = runtime.InternalException

typealias PublishException = bindings.PublishException

/** Why a data-track frame could not be pushed (livekit_datatrack). */
open class PushFrameErrorReason(message: String) : Exception(message)
