/*
 * Holds the four Rust-owned argument buffers of one HTTP request. When invoked, it lifts them into
 * a method, a url string, a header list and a body, then suspends on the client's request.
 */
package uniffi.livekit_net

import network.HttpClient

internal class AudioHelper(
        private val client: HttpClient,
        private val enumBuf: RustBuffer.ByValue,
        private val optionBuf: RustBuffer.ByValue,
        private val reqBuf: RustBuffer.ByValue,
        private val bytesBuf: RustBuffer.ByValue
) {
    /**
     * Kotlin evaluates these arguments left to right, so the url buffer is read and freed before
     * the headers and body are lifted.
     */
    suspend operator fun invoke() = client.request(
        FfiConverterHelper.lift(HttpMethod, enumBuf),
        // The url arrives as UTF-8 bytes; its buffer is freed once read.
        try {
            // The length is narrowed to Int, and the whole buffer is copied into one array before
            // decoding.
            val bytes = ByteArray(optionBuf.len.toInt())
            optionBuf.asByteBuffer()!!.get(bytes)
            String(bytes, Charsets.UTF_8)
        } finally {
            RustBuffer.free(optionBuf)
        },
        FfiConverterHelper.lift(HeaderListConverter, reqBuf),
        FfiConverterHelper.lift(ByteArrayConverter, bytesBuf)
    )
}
