/*
 * Three-value enum; its empty companion object lets extensions attach to the type.
 */
package io.livekit.uniffi

public enum class ClientCapability {
    
    UNUSED,
    PACKET_TRAILER,
    COMPRESSION_DEFLATE_RAW;
    companion object
}
