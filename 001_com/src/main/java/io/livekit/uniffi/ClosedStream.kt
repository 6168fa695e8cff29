package io.livekit.uniffi

/**
 * Information about a stream that has been closed.
 */
public data class ClosedStream (
    public var `streamId`: kotlin.String,
    public var `identity`: kotlin.String
) {
    /**
     * The empty companion lets extensions be declared on ClosedStream.Companion.
     */
    companion object
}
