// Stand-in for the generated UniFFI runtime of LiveKit's Rust core (io.livekit:livekit-uniffi), component
// livekit_net, which is not served here: only the members its bindings call. Buffers and calls go to the native
// library livekit_uniffi (see uniffi.livekit_common.UniffiLib), which is not on this machine.
package uniffi.livekit_net

import com.sun.jna.Callback
import com.sun.jna.Structure
import coroutines.HttpHeader
import coroutines.WsConnectionInterface
import network.HttpClient
import runtime.HandleMap
import uniffi.livekit_common.UniffiRustCallStatusCode
import java.nio.ByteBuffer
import java.nio.ByteOrder

typealias UniffiLib = uniffi.livekit_common.UniffiLib

typealias UniffiCallbackInterfaceFree = uniffi.livekit_common.UniffiCallbackInterfaceFree

typealias UniffiCallbackInterfaceClone = uniffi.livekit_common.UniffiCallbackInterfaceClone

open class RustBuffer : uniffi.livekit_common.RustBuffer() {
    class ByValue : RustBuffer(), Structure.ByValue

    companion object {
        fun alloc(size: Long): ByValue = uniffiRustCall { UniffiLib.ffi_livekit_net_rustbuffer_alloc(size, it) }
            .also { if (it.data == null) throw RuntimeException("RustBuffer.alloc() returned null data pointer (size=$size)") }

        fun free(buf: ByValue) = uniffiRustCall { UniffiLib.ffi_livekit_net_rustbuffer_free(buf, it) }
    }
}

@Structure.FieldOrder("error_buf")
open class UniffiRustCallStatus : UniffiRustCallStatusCode() {
    @JvmField var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()

    class ByValue : UniffiRustCallStatus(), Structure.ByValue

    companion object {
        fun createCallStatus(code: Byte, errorBuf: RustBuffer.ByValue) = ByValue().also {
            it.code = code
            it.error_buf = errorBuf
        }
    }
}

/** One native call with a fresh status; an error or a panic becomes an InternalException. */
inline fun <T> uniffiRustCall(call: (UniffiRustCallStatus) -> T): T {
    val status = UniffiRustCallStatus()
    val value = call(status)
    if (!status.isSuccess()) throw runtime.InternalException(if (status.isError()) "Unexpected CALL_ERROR" else "Rust panic")
    return value
}

/** Turns the error buffer of a failed call (code 1) into the call's own exception type. */
interface UniffiRustCallStatusErrorHandler<E> {
    fun lift(error_buf: RustBuffer.ByValue): E
}

typealias CallStatusErrorHandler<E> = UniffiRustCallStatusErrorHandler<E>

/** The converter of a type carried in a RustBuffer: read/write/allocationSize, lift and lower around them. */
interface FfiConverterRustBuffer<T> {
    fun read(buf: ByteBuffer): T

    fun allocationSize(value: T): ULong

    fun write(value: T, buf: ByteBuffer)

    fun lift(value: RustBuffer.ByValue): T = uniffi.livekit_net.liftFromRustBuffer(this, value)

    fun lower(value: T): RustBuffer.ByValue = uniffi.livekit_net.lowerIntoRustBuffer(this, value)

    fun lowerIntoRustBuffer(value: T): RustBuffer.ByValue = uniffi.livekit_net.lowerIntoRustBuffer(this, value)
}

typealias FfiConverter<T> = FfiConverterRustBuffer<T>

/** Reads the whole buffer through [converter] and frees it, read or not. */
fun <T> liftFromRustBuffer(converter: FfiConverterRustBuffer<T>, rbuf: RustBuffer.ByValue): T {
    val buf = rbuf.asByteBuffer()!!
    try {
        val item = converter.read(buf)
        if (buf.hasRemaining()) throw RuntimeException("junk remaining in buffer after lifting, something is very wrong!!")
        return item
    } finally {
        RustBuffer.free(rbuf)
    }
}

/** Writes [value] through [converter] into a buffer allocated by Rust, freed again if writing fails. */
fun <T> lowerIntoRustBuffer(converter: FfiConverterRustBuffer<T>, value: T): RustBuffer.ByValue {
    val rbuf = RustBuffer.alloc(converter.allocationSize(value).toLong())
    try {
        val buf = rbuf.data!!.getByteBuffer(0, rbuf.capacity).also { it.order(ByteOrder.BIG_ENDIAN) }
        converter.write(value, buf)
        rbuf.writeField("len", buf.position().toLong())
        return rbuf
    } catch (e: Throwable) {
        RustBuffer.free(rbuf)
        throw e
    }
}

typealias FfiConverterString = io.livekit.uniffi.FfiConverterString

/** The list of a request's or a reply's headers: its size, then each name and value. */
object HeaderListConverter : FfiConverterRustBuffer<List<HttpHeader>> {
    override fun read(buf: ByteBuffer) = List(buf.getInt()) { HttpHeader(FfiConverterString.read(buf), FfiConverterString.read(buf)) }

    override fun allocationSize(value: List<HttpHeader>): ULong =
        4UL + value.sumOf { FfiConverterString.allocationSize(it.name) + FfiConverterString.allocationSize(it.value) }

    override fun write(value: List<HttpHeader>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterString.write(it.name, buf)
            FfiConverterString.write(it.value, buf)
        }
    }
}

typealias ActionCallback = HeaderListConverter

/** Supertypes the bindings give their object converter and string writer; nothing of them is called. */
interface HandleConverter

interface CardJoiner

typealias UniffiRustFutureContinuationCallback = io.livekit.uniffi.UniffiRustFutureContinuationCallback

typealias UniffiForeignFutureDroppedCallbackStruct = io.livekit.uniffi.UniffiForeignFutureDroppedCallbackStruct

typealias uniffiForeignFutureDroppedCallbackImpl = io.livekit.uniffi.uniffiForeignFutureDroppedCallbackImpl

/** The coroutines of callbacks Rust awaits (shared with livekit_uniffi's, which its dropped callback cancels). */
object UniffiForeignFutureHandleMap {
    val handleMap = io.livekit.uniffi.uniffiForeignFutureHandleMap
}

@Structure.FieldOrder("returnValue", "callStatus")
open class UniffiForeignFutureResultRustBuffer(
    @JvmField var returnValue: RustBuffer.ByValue = RustBuffer.ByValue(),
    @JvmField var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    class UniffiByValue(
        returnValue: RustBuffer.ByValue = RustBuffer.ByValue(),
        callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ) : UniffiForeignFutureResultRustBuffer(returnValue, callStatus), Structure.ByValue
}

@Structure.FieldOrder("callStatus")
open class UniffiForeignFutureResultVoid(
    @JvmField var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    class UniffiByValue(callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue()) :
        UniffiForeignFutureResultVoid(callStatus), Structure.ByValue
}

interface UniffiForeignFutureCompleteRustBuffer : Callback {
    fun callback(callbackData: Long, result: UniffiForeignFutureResultRustBuffer.UniffiByValue)
}

interface UniffiForeignFutureCompleteVoid : Callback {
    fun callback(callbackData: Long, result: UniffiForeignFutureResultVoid.UniffiByValue)
}

// The methods of the callback interfaces Kotlin implements for Rust: HttpClient.request, WsClient.connect and
// WsConnection's send, recv and closeConnection.
interface UniffiCallbackInterfaceHttpClientMethod0 : Callback {
    fun callback(
        uniffiHandle: Long,
        method: RustBuffer.ByValue,
        url: RustBuffer.ByValue,
        headers: RustBuffer.ByValue,
        body: RustBuffer.ByValue,
        uniffiFutureCallback: UniffiForeignFutureCompleteRustBuffer,
        uniffiCallbackData: Long,
        uniffiOutDroppedCallback: UniffiForeignFutureDroppedCallbackStruct,
    )
}

interface UniffiCallbackInterfaceWsClientMethod0 : Callback {
    fun callback(
        uniffiHandle: Long,
        url: RustBuffer.ByValue,
        headers: RustBuffer.ByValue,
        maxMessageSize: Long,
        uniffiFutureCallback: UniffiForeignFutureCompleteRustBuffer,
        uniffiCallbackData: Long,
        uniffiOutDroppedCallback: UniffiForeignFutureDroppedCallbackStruct,
    )
}

interface UniffiCallbackInterfaceWsConnectionMethod0 : Callback {
    fun callback(
        uniffiHandle: Long,
        frame: RustBuffer.ByValue,
        uniffiFutureCallback: UniffiForeignFutureCompleteVoid,
        uniffiCallbackData: Long,
        uniffiOutDroppedCallback: UniffiForeignFutureDroppedCallbackStruct,
    )
}

interface UniffiCallbackInterfaceWsConnectionMethod1 : Callback {
    fun callback(
        uniffiHandle: Long,
        uniffiFutureCallback: UniffiForeignFutureCompleteRustBuffer,
        uniffiCallbackData: Long,
        uniffiOutDroppedCallback: UniffiForeignFutureDroppedCallbackStruct,
    )
}

interface UniffiCallbackInterfaceWsConnectionMethod2 : Callback {
    fun callback(
        uniffiHandle: Long,
        uniffiFutureCallback: UniffiForeignFutureCompleteVoid,
        uniffiCallbackData: Long,
        uniffiOutDroppedCallback: UniffiForeignFutureDroppedCallbackStruct,
    )
}

/** The Kotlin HTTP clients and WebSocket connections handed to Rust, by handle. */
object HttpClientHandles {
    val handleMap = HandleMap<HttpClient>()
}

object WsConnectionHandles {
    val handleMap = HandleMap<WsConnectionInterface>()
}
