// Stand-in for the generated UniFFI runtime of LiveKit's Rust core (io.livekit:livekit-uniffi), component
// livekit_datatrack, which is not served here: only the members its callback glue calls. Buffers are allocated and
// freed by the native library livekit_uniffi (see uniffi.livekit_common.UniffiLib), which is not on this machine.
package uniffi.livekit_datatrack

import bindings.DecryptException
import bindings.EncryptException
import bindings.EncryptedPayload
import com.sun.jna.Callback
import com.sun.jna.Structure
import errors.PushFrameErrorReason
import runtime.HandleMap
import uniffi.livekit_common.UniffiLib
import uniffi.livekit_common.UniffiRustCallStatusCode
import java.nio.ByteBuffer
import java.nio.ByteOrder

open class RustBuffer : uniffi.livekit_common.RustBuffer() {
    class ByValue : RustBuffer(), Structure.ByValue

    companion object {
        fun alloc(size: Long): ByValue = uniffiRustCall { UniffiLib.INSTANCE.ffi_livekit_datatrack_rustbuffer_alloc(size, it) }
            .also { if (it.data == null) throw RuntimeException("RustBuffer.alloc() returned null data pointer (size=$size)") }

        fun free(buf: ByValue) = uniffiRustCall { UniffiLib.INSTANCE.ffi_livekit_datatrack_rustbuffer_free(buf, it) }
    }
}

@Structure.FieldOrder("error_buf")
open class UniffiRustCallStatus : UniffiRustCallStatusCode() {
    @JvmField var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()

    class ByValue : UniffiRustCallStatus(), Structure.ByValue
}

/** One native call with a fresh status; an error or a panic becomes an InternalException (Rust's panic text kept). */
inline fun <T> uniffiRustCall(call: (UniffiRustCallStatus) -> T): T {
    val status = UniffiRustCallStatus()
    val value = call(status)
    when {
        status.isSuccess() -> return value
        status.isPanic() && status.error_buf.len > 0 -> throw runtime.InternalException(FfiConverterString.lift(status.error_buf))
        status.isPanic() -> throw runtime.InternalException("Rust panic")
        else -> throw runtime.InternalException("Unexpected CALL_ERROR")
    }
}

/** The converter of a type carried in a RustBuffer: read/write/allocationSize, lift and lower around them. */
interface ActionCallback<T> {
    fun read(buf: ByteBuffer): T

    fun allocationSize(value: T): ULong

    fun write(value: T, buf: ByteBuffer)

    fun lift(value: RustBuffer.ByValue): T {
        val buf = value.asByteBuffer()!!
        try {
            val item = read(buf)
            if (buf.hasRemaining()) throw RuntimeException("junk remaining in buffer after lifting, something is very wrong!!")
            return item
        } finally {
            RustBuffer.free(value)
        }
    }

    fun lower(value: T): RustBuffer.ByValue {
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

/** A byte array: its length, then its bytes (as uniffi.livekit_common's). */
object FfiConverterByteArray : ActionCallback<ByteArray> {
    override fun read(buf: ByteBuffer): ByteArray = ByteArray(buf.getInt()).also { buf.get(it) }

    override fun allocationSize(value: ByteArray) = 4UL + value.size.toULong()

    override fun write(value: ByteArray, buf: ByteBuffer) {
        buf.putInt(value.size)
        buf.put(value)
    }
}

/** A string lifted from the buffer's UTF-8 bytes, the whole buffer (no length in front). */
object FfiConverterString {
    fun lift(value: RustBuffer.ByValue): String = try {
        String(ByteArray(value.len.toInt()).also { value.asByteBuffer()!!.get(it) }, Charsets.UTF_8)
    } finally {
        RustBuffer.free(value)
    }
}

typealias UniffiCallbackInterfaceFree = uniffi.livekit_common.UniffiCallbackInterfaceFree

typealias UniffiCallbackInterfaceClone = uniffi.livekit_common.UniffiCallbackInterfaceClone

/** A decryption provider given to Rust for end-to-end encrypted data tracks. */
interface DecryptionProvider {
    fun decrypt(payload: ByteArray, senderIdentity: String): ByteArray
}

/** An encryption provider given to Rust for end-to-end encrypted data tracks. */
interface EncryptionProvider {
    fun encrypt(payload: ByteArray): EncryptedPayload
}

object FfiConverterTypeDecryptionProvider {
    val handleMap = HandleMap<DecryptionProvider>()
}

object FfiConverterTypeEncryptionProvider {
    val handleMap = HandleMap<EncryptionProvider>()
}

interface UniffiCallbackInterfaceDecryptionProviderMethod0 : Callback {
    fun callback(
        uniffiHandle: Long,
        payload: RustBuffer.ByValue,
        senderIdentity: RustBuffer.ByValue,
        uniffiOutReturn: uniffi.livekit_common.RustBuffer,
        uniffiCallStatus: UniffiRustCallStatus,
    )
}

interface UniffiCallbackInterfaceEncryptionProviderMethod0 : Callback {
    fun callback(
        uniffiHandle: Long,
        payload: uniffi.livekit_common.RustBuffer.ByValue,
        uniffiOutReturn: RustBuffer,
        uniffiCallStatus: UniffiRustCallStatus,
    )
}

// Guess: the variants of these errors are not in the tree; each is lowered as the tag of its one known case.
object FfiConverterTypeEncryptError : ActionCallback<EncryptException> {
    override fun read(buf: ByteBuffer) = EncryptException().also { buf.getInt() }

    override fun allocationSize(value: EncryptException) = 4UL

    override fun write(value: EncryptException, buf: ByteBuffer) {
        buf.putInt(1)
    }
}

object FfiConverterTypeDecryptError : ActionCallback<DecryptException> {
    override fun read(buf: ByteBuffer) = DecryptException().also { buf.getInt() }

    override fun allocationSize(value: DecryptException) = 4UL

    override fun write(value: DecryptException, buf: ByteBuffer) {
        buf.putInt(1)
    }
}

/** No field of EncryptedPayload is named in the tree, so nothing of it is written. */
object FfiConverterTypeEncryptedPayload : ActionCallback<EncryptedPayload> {
    override fun read(buf: ByteBuffer) = EncryptedPayload()

    override fun allocationSize(value: EncryptedPayload) = 0UL

    override fun write(value: EncryptedPayload, buf: ByteBuffer) {}
}

/** A flat error as livekit_datatrack's others (ErrorFfiConverter): a 1-based tag, then the message. */
object FfiConverterTypePushFrameErrorReason : ActionCallback<PushFrameErrorReason> {
    override fun read(buf: ByteBuffer): PushFrameErrorReason {
        buf.getInt()
        val bytes = ByteArray(buf.getInt())
        buf.get(bytes)
        return PushFrameErrorReason(String(bytes, Charsets.UTF_8))
    }

    override fun allocationSize(value: PushFrameErrorReason) = 4UL

    override fun write(value: PushFrameErrorReason, buf: ByteBuffer) {
        buf.putInt(1)
    }
}
