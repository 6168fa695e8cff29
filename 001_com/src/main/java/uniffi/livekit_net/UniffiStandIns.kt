// Stand-in for the generated UniFFI bindings of LiveKit's Rust core (io.livekit:livekit-uniffi), component
// livekit_net, which is not served here: what the glue in this package names but lacks and that itself names
// classes of this package, so it stands here rather than in stubs/ (the runtime is in stubs/src/main/java/uniffi).
package uniffi.livekit_net

import coroutines.HttpMessage
import network.ConnectionError
import runtime.HandleMap
import kotlin.coroutines.resume

// The glue's names for converters and completions above: the same classes.
internal typealias FfiConverterByteArray = ByteArrayConverter
internal typealias HttpMethod = EnumConverter
internal typealias RecvSuccessHandler = ByteArrayFutureCompletion
internal typealias SendSuccessHandler = ForeignFutureSuccessVoidCallback
internal typealias SendErrorHandler = ForeignFutureCompleteVoidCallback
internal typealias CloseErrorHandler = ForeignFutureCompleteVoidNotifier
internal typealias ConnectErrorHandler = CallStatusCompletion

/** Completes Rust's future of an HTTP request with the reply, lowered into a buffer. */
internal class RequestSuccessHandler(
    private val completeFuture: UniffiForeignFutureCompleteRustBuffer,
    private val callbackData: Long,
) : Function1<HttpMessage, Unit> {
    override fun invoke(returnValue: HttpMessage) {
        val result = UniffiForeignFutureResultRustBuffer.UniffiByValue(HttpMessageConverter.lowerIntoRustBuffer(returnValue), UniffiRustCallStatus.ByValue())
        result.write()
        completeFuture.callback(callbackData, result)
    }
}

/** A WebSocket client Kotlin implements for Rust; the URL and headers arrive as Rust's buffers. */
interface WsClient {
    suspend fun connect(url: RustBuffer.ByValue, headers: RustBuffer.ByValue, maxMessageSize: Long): ConnectionError
}

object WsClientHandles {
    val handleMap = HandleMap<WsClient>()
}

/** Rust wakes a polled future through this; the handle names the coroutine waiting in RustCallHelper.pollCallback. */
internal object uniffiRustFutureContinuationCallbackImpl : UniffiRustFutureContinuationCallback {
    override fun callback(data: Long, pollResult: Byte) {
        RustCallHelper.pollCallback.remove(data).resume(pollResult)
    }
}
