/*
 * Mutable record for a byte stream with its topic, millisecond timestamp, optional unsigned total
 * length, string attributes and encryption type.
 */
package io.livekit.uniffi

data class ByteStreamInfo (
    var `id`: kotlin.String, 
    var `topic`: kotlin.String, 
    var `timestampMs`: kotlin.Long, 
    var `totalLength`: kotlin.ULong?, 
    var `attributes`: kotlin.collections.Map<kotlin.String, kotlin.String>, 
    var `mimeType`: kotlin.String, 
    var `name`: kotlin.String, 
    var `encryptionType`: EncryptionType
) {
    companion object
}
