/*
 * Defines a closed set of four access-token failure kinds, each carrying only a message; the
 * companion object converts a Rust error buffer into one of them through
 * FfiConverterTypeAccessTokenError.
 */
package io.livekit.uniffi

sealed class AccessTokenException(message: String) : kotlin.Exception(message) {

    class Encoding(message: String) : AccessTokenException(message)

    class InvalidEnv(message: String) : AccessTokenException(message)

    class InvalidClaims(message: String) : AccessTokenException(message)

    class InvalidKeys(message: String) : AccessTokenException(message)

    // Singleton for the Error error handler.
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<AccessTokenException> {
        override fun lift(error_buf: RustBuffer.ByValue): AccessTokenException = FfiConverterTypeAccessTokenError.lift(error_buf)
    }
}
