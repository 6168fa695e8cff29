// Stand-in for the generated UniFFI runtime of LiveKit's Rust core (io.livekit:livekit-uniffi), component
// livekit_uniffi, which is not served here: only the members its bindings call. Every native call goes to the
// library livekit_uniffi through uniffi.livekit_common.UniffiLib; that library is not on this machine, so each call
// fails where the generated loader fails. The converters, handle maps, cleaner and futures are the plain Kotlin side.
package io.livekit.uniffi

import com.sun.jna.Callback
import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer
import com.sun.jna.Structure
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Job
import kotlinx.coroutines.suspendCancellableCoroutine
import uniffi.livekit_common.UniffiRustCallStatusCode
import uniffi.livekit_common.uniffiLibraryName
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import kotlin.coroutines.resume

typealias UniffiLib = uniffi.livekit_common.UniffiLib

typealias InternalException = runtime.InternalException

typealias UniffiHandleMap<T> = runtime.HandleMap<T>

typealias UniffiCallbackInterfaceFree = uniffi.livekit_common.UniffiCallbackInterfaceFree

typealias UniffiCallbackInterfaceClone = uniffi.livekit_common.UniffiCallbackInterfaceClone

open class RustBuffer : uniffi.livekit_common.RustBuffer() {
    class ByValue : RustBuffer(), Structure.ByValue

    companion object {
        fun alloc(size: Long): ByValue = uniffiRustCall { UniffiLib.ffi_livekit_uniffi_rustbuffer_alloc(size, it) }
            .also { if (it.data == null) throw RuntimeException("RustBuffer.alloc() returned null data pointer (size=$size)") }

        fun free(buf: ByValue) = uniffiRustCall { UniffiLib.ffi_livekit_uniffi_rustbuffer_free(buf, it) }
    }
}

@Structure.FieldOrder("error_buf")
open class UniffiRustCallStatus : UniffiRustCallStatusCode() {
    @JvmField var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()

    class ByValue : UniffiRustCallStatus(), Structure.ByValue

    companion object {
        fun create(code: Byte, errorBuf: RustBuffer.ByValue) = ByValue().also {
            it.code = code
            it.error_buf = errorBuf
        }
    }
}

/** Turns the error buffer of a failed call (code 1) into the call's own exception type. */
interface UniffiRustCallStatusErrorHandler<E> {
    fun lift(error_buf: RustBuffer.ByValue): E
}

/** For calls that declare no error: a code 1 is unexpected. */
object UniffiNullRustCallStatusErrorHandler : UniffiRustCallStatusErrorHandler<InternalException> {
    override fun lift(error_buf: RustBuffer.ByValue): InternalException {
        RustBuffer.free(error_buf)
        return InternalException("Unexpected CALL_ERROR")
    }
}

fun <E : Exception> uniffiCheckCallStatus(errorHandler: UniffiRustCallStatusErrorHandler<E>, status: UniffiRustCallStatus) {
    when {
        status.isSuccess() -> return
        status.isError() -> throw errorHandler.lift(status.error_buf)
        status.isPanic() && status.error_buf.len > 0 -> throw InternalException(FfiConverterString.lift(status.error_buf))
        status.isPanic() -> throw InternalException("Rust panic")
        else -> throw InternalException("Unknown rust call status: ${status.code}")
    }
}

/** One native call with a fresh status, checked before its value is used. */
inline fun <T> uniffiRustCall(call: (UniffiRustCallStatus) -> T): T {
    val status = UniffiRustCallStatus()
    val value = call(status)
    uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
    return value
}

/** Calls a Rust async function: polls its future until ready, completes it, then frees it whatever happened. */
suspend fun <F, T, E : Exception> uniffiRustCallAsync(
    rustFuture: Long,
    pollFunc: (Long, UniffiRustFutureContinuationCallback, Long) -> Unit,
    completeFunc: (Long, UniffiRustCallStatus) -> F,
    freeFunc: (Long) -> Unit,
    liftFunc: (F) -> T,
    errorHandler: UniffiRustCallStatusErrorHandler<E>,
): T {
    try {
        do {
            val pollResult = suspendCancellableCoroutine<Byte> { continuation ->
                pollFunc(rustFuture, uniffiRustFutureContinuationCallbackImpl, uniffiContinuationHandleMap.insert(continuation))
            }
        } while (pollResult != 0.toByte())
        val status = UniffiRustCallStatus()
        val value = completeFunc(rustFuture, status)
        uniffiCheckCallStatus(errorHandler, status)
        return liftFunc(value)
    } finally {
        freeFunc(rustFuture)
    }
}

interface UniffiRustFutureContinuationCallback : Callback {
    fun callback(data: Long, pollResult: Byte)
}

val uniffiContinuationHandleMap = UniffiHandleMap<CancellableContinuation<Byte>>()

/** Rust wakes a polled future through this; the handle names the waiting coroutine. */
object uniffiRustFutureContinuationCallbackImpl : UniffiRustFutureContinuationCallback {
    override fun callback(data: Long, pollResult: Byte) {
        uniffiContinuationHandleMap.remove(data).resume(pollResult)
    }
}

/** The coroutines of callbacks Rust awaits; Rust cancels one by dropping its future. */
val uniffiForeignFutureHandleMap = UniffiHandleMap<Job>()

interface UniffiForeignFutureDroppedCallback : Callback {
    fun callback(handle: Long)
}

object uniffiForeignFutureDroppedCallbackImpl : UniffiForeignFutureDroppedCallback {
    override fun callback(handle: Long) {
        uniffiForeignFutureHandleMap.remove(handle).cancel()
    }
}

@Structure.FieldOrder("handle", "free")
open class UniffiForeignFutureDroppedCallbackStruct(
    @JvmField var handle: Long = 0,
    @JvmField var free: UniffiForeignFutureDroppedCallback? = null,
) : Structure() {
    fun uniffiSetValue(other: UniffiForeignFutureDroppedCallbackStruct) {
        handle = other.handle
        free = other.free
    }
}

@Structure.FieldOrder("callStatus")
open class UniffiForeignFutureStructVoid(
    @JvmField var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    class UniffiByValue(callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue()) :
        UniffiForeignFutureStructVoid(callStatus), Structure.ByValue
}

interface UniffiForeignFutureCompleteVoid : Callback {
    fun callback(callbackData: Long, result: UniffiForeignFutureStructVoid.UniffiByValue)
}

interface UniffiCallbackInterfaceOutgoingDataStreamManagerDelegateMethod0 : Callback {
    fun callback(
        uniffiHandle: Long,
        packets: RustBuffer.ByValue,
        uniffiFutureCallback: UniffiForeignFutureCompleteVoid,
        uniffiCallbackData: Long,
        uniffiOutDroppedCallback: UniffiForeignFutureDroppedCallbackStruct,
    )
}

interface UniffiCallbackInterfaceLocalDataTrackManagerDelegateMethod0 : Callback {
    fun callback(uniffiHandle: Long, request: RustBuffer.ByValue, uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus)
}

interface UniffiCallbackInterfaceLocalDataTrackManagerDelegateMethod1 : Callback {
    fun callback(uniffiHandle: Long, packets: RustBuffer.ByValue, uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus)
}

@Structure.FieldOrder("uniffiFree", "uniffiClone", "onPacketsAvailable")
open class UniffiVTableCallbackInterfaceOutgoingDataStreamManagerDelegate(
    @JvmField var uniffiFree: UniffiCallbackInterfaceFree? = null,
    @JvmField var uniffiClone: UniffiCallbackInterfaceClone? = null,
    @JvmField var onPacketsAvailable: UniffiCallbackInterfaceOutgoingDataStreamManagerDelegateMethod0? = null,
) : Structure() {
    class UniffiByValue(
        uniffiFree: UniffiCallbackInterfaceFree? = null,
        uniffiClone: UniffiCallbackInterfaceClone? = null,
        onPacketsAvailable: UniffiCallbackInterfaceOutgoingDataStreamManagerDelegateMethod0? = null,
    ) : UniffiVTableCallbackInterfaceOutgoingDataStreamManagerDelegate(uniffiFree, uniffiClone, onPacketsAvailable), Structure.ByValue
}

@Structure.FieldOrder("uniffiFree", "uniffiClone", "onSignalRequest", "onPacketsAvailable")
open class UniffiVTableCallbackInterfaceLocalDataTrackManagerDelegate(
    @JvmField var uniffiFree: UniffiCallbackInterfaceFree? = null,
    @JvmField var uniffiClone: UniffiCallbackInterfaceClone? = null,
    @JvmField var onSignalRequest: UniffiCallbackInterfaceLocalDataTrackManagerDelegateMethod0? = null,
    @JvmField var onPacketsAvailable: UniffiCallbackInterfaceLocalDataTrackManagerDelegateMethod1? = null,
) : Structure() {
    class UniffiByValue(
        uniffiFree: UniffiCallbackInterfaceFree? = null,
        uniffiClone: UniffiCallbackInterfaceClone? = null,
        onSignalRequest: UniffiCallbackInterfaceLocalDataTrackManagerDelegateMethod0? = null,
        onPacketsAvailable: UniffiCallbackInterfaceLocalDataTrackManagerDelegateMethod1? = null,
    ) : UniffiVTableCallbackInterfaceLocalDataTrackManagerDelegate(uniffiFree, uniffiClone, onSignalRequest, onPacketsAvailable),
        Structure.ByValue
}

/** Marks the constructor that wraps a handle Rust gave, and the one that makes an object without one. */
object UniffiWithHandle

object NoHandle

interface Disposable {
    fun destroy()

    companion object {
        /** Destroys each argument that holds Rust objects: a Disposable, or the ones inside a list or map. */
        fun destroy(vararg args: Any?) {
            for (arg in args) {
                when (arg) {
                    is Disposable -> arg.destroy()
                    is Iterable<*> -> destroy(*arg.toList().toTypedArray())
                    is Map<*, *> -> destroy(*arg.values.toTypedArray())
                }
            }
        }
    }
}

/** Frees a Rust object once its Kotlin side is unreachable. */
interface UniffiCleaner {
    interface Cleanable : coroutines.Cleanable

    fun register(value: Any, cleanUpTask: Runnable): Cleanable

    companion object {
        // The JVM's own cleaner; Android 13+ also has SystemCleaner (AndroidSystemCleaner in the bindings).
        fun create(): UniffiCleaner = object : UniffiCleaner {
            val cleaner = java.lang.ref.Cleaner.create()

            override fun register(value: Any, cleanUpTask: Runnable): Cleanable {
                val cleanable = cleaner.register(value, cleanUpTask)
                return object : Cleanable {
                    override fun clean() = cleanable.clean()
                }
            }
        }
    }
}

class AndroidSystemCleanable(private val cleanable: java.lang.ref.Cleaner.Cleanable) : UniffiCleaner.Cleanable {
    override fun clean() = cleanable.clean()
}

/** A livekit_uniffi function the bindings reach only through a stand-in object, found by its name. */
fun uniffiFunction(name: String): com.sun.jna.Function = NativeLibrary.getInstance(uniffiLibraryName()).getFunction(name)

/**
 * A Rust object behind [handle]: its clone and free are uniffi_livekit_uniffi_fn_clone_<name> and _free_<name>.
 * The free runs once the object is unreachable or destroyed.
 */
abstract class UniffiObject(val handle: Long, private val name: String) : Disposable, AutoCloseable {
    val cleanable: UniffiCleaner.Cleanable? = UniffiLib.CLEANER.register(this, FreeAction(handle, name))

    fun uniffiCloneHandle(): Long = uniffiRustCall { uniffiFunction("uniffi_livekit_uniffi_fn_clone_$name").invokeLong(arrayOf(handle, it)) }

    override fun destroy() {
        cleanable?.clean()
    }

    override fun close() = destroy()

    private class FreeAction(private val handle: Long, private val name: String) : Runnable {
        override fun run() {
            uniffiRustCall { uniffiFunction("uniffi_livekit_uniffi_fn_free_$name").invokeVoid(arrayOf(handle, it)) }
        }
    }
}

interface FfiConverter<KotlinType, FfiType> {
    fun lift(value: FfiType): KotlinType

    fun lower(value: KotlinType): FfiType

    fun read(buf: ByteBuffer): KotlinType

    fun allocationSize(value: KotlinType): ULong

    fun write(value: KotlinType, buf: ByteBuffer)

    fun liftFromRustBuffer(rbuf: RustBuffer.ByValue): KotlinType {
        val buf = rbuf.asByteBuffer()!!
        try {
            val item = read(buf)
            if (buf.hasRemaining()) throw RuntimeException("junk remaining in buffer after lifting, something is very wrong!!")
            return item
        } finally {
            RustBuffer.free(rbuf)
        }
    }

    fun lowerIntoRustBuffer(value: KotlinType): RustBuffer.ByValue {
        val rbuf = RustBuffer.alloc(allocationSize(value).toLong())
        try {
            val buf = rbuf.data!!.getByteBuffer(0, rbuf.capacity).also { it.order(ByteOrder.BIG_ENDIAN) }
            write(value, buf)
            rbuf.writeField("len", buf.position().toLong())
            return rbuf
        } catch (e: Throwable) {
            RustBuffer.free(rbuf)
            throw e
        }
    }
}

/** A type that crosses as a RustBuffer of its written form. */
interface FfiConverterRustBuffer<KotlinType> : FfiConverter<KotlinType, RustBuffer.ByValue> {
    override fun lift(value: RustBuffer.ByValue) = liftFromRustBuffer(value)

    override fun lower(value: KotlinType) = lowerIntoRustBuffer(value)
}

/** A string crosses as a buffer of its UTF-8 bytes; inside another buffer it is its byte length, then the bytes. */
object FfiConverterString : FfiConverter<String, RustBuffer.ByValue> {
    override fun lift(value: RustBuffer.ByValue): String = try {
        String(ByteArray(value.len.toInt()).also { value.asByteBuffer()!!.get(it) }, Charsets.UTF_8)
    } finally {
        RustBuffer.free(value)
    }

    override fun lower(value: String): RustBuffer.ByValue {
        val bytes = encode(value)
        return RustBuffer.alloc(bytes.limit().toLong()).also { it.asByteBuffer()!!.put(bytes) }
    }

    override fun read(buf: ByteBuffer): String = String(ByteArray(buf.getInt()).also { buf.get(it) }, Charsets.UTF_8)

    // At most 3 bytes a UTF-16 unit, and the length.
    override fun allocationSize(value: String) = 4UL + value.length.toULong() * 3UL

    override fun write(value: String, buf: ByteBuffer) {
        val bytes = encode(value)
        buf.putInt(bytes.limit())
        buf.put(bytes)
    }

    // Lone surrogates are refused rather than replaced.
    private fun encode(value: String): ByteBuffer =
        Charsets.UTF_8.newEncoder().onMalformedInput(CodingErrorAction.REPORT).encode(CharBuffer.wrap(value))
}

object FfiConverterULong : FfiConverter<ULong, Long> {
    override fun lift(value: Long) = value.toULong()

    override fun lower(value: ULong) = value.toLong()

    override fun read(buf: ByteBuffer) = lift(buf.getLong())

    override fun allocationSize(value: ULong) = 8UL

    override fun write(value: ULong, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}

object FfiConverterUInt : FfiConverter<UInt, Int> {
    override fun lift(value: Int) = value.toUInt()

    override fun lower(value: UInt) = value.toInt()

    override fun read(buf: ByteBuffer) = lift(buf.getInt())

    override fun allocationSize(value: UInt) = 4UL

    override fun write(value: UInt, buf: ByteBuffer) {
        buf.putInt(lower(value))
    }
}

object FfiConverterLong : FfiConverter<Long, Long> {
    override fun lift(value: Long) = value

    override fun lower(value: Long) = value

    override fun read(buf: ByteBuffer) = buf.getLong()

    override fun allocationSize(value: Long) = 8UL

    override fun write(value: Long, buf: ByteBuffer) {
        buf.putLong(value)
    }
}

object FfiConverterBoolean : FfiConverter<Boolean, Byte> {
    override fun lift(value: Byte) = value.toInt() != 0

    override fun lower(value: Boolean): Byte = if (value) 1 else 0

    override fun read(buf: ByteBuffer) = lift(buf.get())

    override fun allocationSize(value: Boolean) = 1UL

    override fun write(value: Boolean, buf: ByteBuffer) {
        buf.put(lower(value))
    }
}

/** An optional value: a 0 byte for none, else a 1 byte and the value as [inner] writes it. */
open class FfiConverterOptional<T>(private val inner: FfiConverter<T, *>) : FfiConverterRustBuffer<T?> {
    override fun read(buf: ByteBuffer): T? = if (buf.get().toInt() == 0) null else inner.read(buf)

    override fun allocationSize(value: T?): ULong = if (value == null) 1UL else 1UL + inner.allocationSize(value)

    override fun write(value: T?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            inner.write(value, buf)
        }
    }
}

object FfiConverterOptionalULong : FfiConverterOptional<ULong>(FfiConverterULong)

object FfiConverterOptionalUInt : FfiConverterOptional<UInt>(FfiConverterUInt)

object FfiConverterOptionalString : FfiConverterOptional<String>(FfiConverterString)

/** A list: its size, then each element as [inner] writes it. */
open class FfiConverterSequence<T>(private val inner: FfiConverter<T, *>) : FfiConverterRustBuffer<List<T>> {
    override fun read(buf: ByteBuffer): List<T> = List(buf.getInt()) { inner.read(buf) }

    override fun allocationSize(value: List<T>): ULong = 4UL + value.sumOf { inner.allocationSize(it) }

    override fun write(value: List<T>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach { inner.write(it, buf) }
    }
}

/** A byte array inside a buffer: its length, then its bytes. */
private object FfiConverterTypeBytes : FfiConverterRustBuffer<ByteArray> {
    override fun read(buf: ByteBuffer): ByteArray = ByteArray(buf.getInt()).also { buf.get(it) }

    override fun allocationSize(value: ByteArray) = 4UL + value.size.toULong()

    override fun write(value: ByteArray, buf: ByteBuffer) {
        buf.putInt(value.size)
        buf.put(value)
    }
}

object FfiConverterSequenceTypeBytes : FfiConverterSequence<ByteArray>(FfiConverterTypeBytes)

/** A map: its size, then each key and value. */
object FfiConverterMapStringString : FfiConverterRustBuffer<Map<String, String>> {
    override fun read(buf: ByteBuffer): Map<String, String> =
        (0 until buf.getInt()).associate { FfiConverterString.read(buf) to FfiConverterString.read(buf) }

    override fun allocationSize(value: Map<String, String>): ULong =
        4UL + value.entries.sumOf { FfiConverterString.allocationSize(it.key) + FfiConverterString.allocationSize(it.value) }

    override fun write(value: Map<String, String>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach { (k, v) ->
            FfiConverterString.write(k, buf)
            FfiConverterString.write(v, buf)
        }
    }
}
