// Stand-in for the generated UniFFI bindings of LiveKit's Rust core (io.livekit:livekit-uniffi), which is not
// served here: livekit_datatrack's records and errors as its callback glue names them, with the members it calls.
package bindings

typealias InternalException = runtime.InternalException

/** The error an encryption provider's call ends in (the tree's encrypt callback catches this one). */
open class EncryptException(message: String = "") : Exception(message)

/** The error a decryption provider's call ends in (the tree's decrypt callback catches this one). */
open class DecryptException(message: String = "") : Exception(message)

/** An encrypted frame as an encryption provider returns it; the tree reads none of its fields. */
class EncryptedPayload

/** Publishing a data track failed; the variant tells why, the message carries Rust's text. */
sealed class PublishException(message: String) : Exception(message)

class ErrorVariant1(message: String) : PublishException(message)

class ErrorVariant2(message: String) : PublishException(message)

class ErrorVariant3(message: String) : PublishException(message)

class ErrorVariant4(message: String) : PublishException(message)

class ErrorVariant5(message: String) : PublishException(message)

class ErrorVariant6(message: String) : PublishException(message)

class ErrorVariant7(message: String) : PublishException(message)

class ErrorVariant8(message: String) : PublishException(message)
