/*
 * Wraps nullable byte-array lifting as a function value for callers that take one.
 */
package uniffi.livekit_net

 internal object ByteArrayLifter : (RustBuffer.ByValue) -> ByteArray? {
     override operator fun invoke(value: RustBuffer.ByValue): ByteArray? = NullableByteArrayConverter.lift(value)
 }
