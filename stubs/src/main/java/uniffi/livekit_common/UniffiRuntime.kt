// Stand-in for the generated UniFFI runtime of LiveKit's Rust core (io.livekit:livekit-uniffi), whose native
// library livekit_uniffi is not on this machine: only the members the bindings call. The one UniffiLib below holds
// the native functions of every component (livekit_common, livekit_datatrack, livekit_net, livekit_uniffi); it loads
// the library through JNA on its first call, so each call fails there as the generated loader's Native.load fails.
package uniffi.livekit_common

import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import io.livekit.uniffi.UniffiCleaner
import io.livekit.uniffi.UniffiRustFutureContinuationCallback
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** A byte buffer owned by the Rust side: capacity, used length and data pointer. Each component subclasses it. */
@Structure.FieldOrder("capacity", "len", "data")
open class RustBuffer : Structure() {
    @JvmField var capacity: Long = 0
    @JvmField var len: Long = 0
    @JvmField var data: Pointer? = null

    class ByValue : RustBuffer(), Structure.ByValue

    fun asByteBuffer(): ByteBuffer? = data?.getByteBuffer(0, len)?.also { it.order(ByteOrder.BIG_ENDIAN) }

    /** Fills this buffer (an out-parameter handed in by Rust) with [value] and writes it to native memory. */
    fun setValue(value: RustBuffer) {
        capacity = value.capacity
        len = value.len
        data = value.data
        write()
    }
}

/** The status word of a Rust call; each component's UniffiRustCallStatus adds its own error_buf. */
@Structure.FieldOrder("code")
abstract class UniffiRustCallStatusCode : Structure() {
    @JvmField var code: Byte = 0

    fun isSuccess() = code == 0.toByte()

    fun isError() = code == 1.toByte()

    fun isPanic() = code == 2.toByte()
}

@Structure.FieldOrder("error_buf")
open class UniffiRustCallStatus : UniffiRustCallStatusCode() {
    @JvmField var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()

    class ByValue : UniffiRustCallStatus(), Structure.ByValue
}

typealias CallStatus = UniffiRustCallStatusCode

/** The native functions the bindings call, of all components of the one library. */
interface UniffiLib : Library {
    fun ffi_livekit_common_rustbuffer_alloc(size: Long, status: CallStatus): RustBuffer.ByValue
    fun ffi_livekit_common_rustbuffer_free(buf: RustBuffer.ByValue, status: CallStatus)
    fun ffi_livekit_datatrack_rustbuffer_alloc(size: Long, status: CallStatus): uniffi.livekit_datatrack.RustBuffer.ByValue
    fun ffi_livekit_datatrack_rustbuffer_free(buf: uniffi.livekit_datatrack.RustBuffer.ByValue, status: CallStatus)
    fun ffi_livekit_net_rustbuffer_alloc(size: Long, status: CallStatus): uniffi.livekit_net.RustBuffer.ByValue
    fun ffi_livekit_net_rustbuffer_free(buf: uniffi.livekit_net.RustBuffer.ByValue, status: CallStatus)
    fun ffi_livekit_net_rust_future_complete_rust_buffer(handle: Long, status: CallStatus): uniffi.livekit_net.RustBuffer.ByValue
    fun uniffi_livekit_net_fn_clone_wsconnection(handle: Long, status: CallStatus): Long
    fun uniffi_livekit_net_fn_free_wsconnection(handle: Long, status: CallStatus)
    fun ffi_livekit_net_rust_future_poll_void(handle: Long, callback: UniffiRustFutureContinuationCallback, data: Long)
    fun ffi_livekit_net_rust_future_complete_void(handle: Long, status: CallStatus)
    fun ffi_livekit_net_rust_future_free_void(handle: Long)
    fun uniffi_livekit_net_fn_method_wsconnection_send(handle: Long, bytes: uniffi.livekit_net.RustBuffer.ByValue): Long
    fun ffi_livekit_uniffi_rustbuffer_alloc(size: Long, status: CallStatus): io.livekit.uniffi.RustBuffer.ByValue
    fun ffi_livekit_uniffi_rustbuffer_free(buf: io.livekit.uniffi.RustBuffer.ByValue, status: CallStatus)
    fun ffi_livekit_uniffi_rust_future_poll_i8(handle: Long, callback: UniffiRustFutureContinuationCallback, data: Long)
    fun ffi_livekit_uniffi_rust_future_complete_i8(handle: Long, status: CallStatus): Byte
    fun ffi_livekit_uniffi_rust_future_free_i8(handle: Long)
    fun ffi_livekit_uniffi_rust_future_poll_u64(handle: Long, callback: UniffiRustFutureContinuationCallback, data: Long)
    fun ffi_livekit_uniffi_rust_future_complete_u64(handle: Long, status: CallStatus): Long
    fun ffi_livekit_uniffi_rust_future_free_u64(handle: Long)
    fun ffi_livekit_uniffi_rust_future_poll_void(handle: Long, callback: UniffiRustFutureContinuationCallback, data: Long)
    fun ffi_livekit_uniffi_rust_future_complete_void(handle: Long, status: CallStatus)
    fun ffi_livekit_uniffi_rust_future_free_void(handle: Long)
    fun ffi_livekit_uniffi_rust_future_poll_rust_buffer(handle: Long, callback: UniffiRustFutureContinuationCallback, data: Long)
    fun ffi_livekit_uniffi_rust_future_complete_rust_buffer(handle: Long, status: CallStatus): io.livekit.uniffi.RustBuffer.ByValue
    fun ffi_livekit_uniffi_rust_future_free_rust_buffer(handle: Long)
    fun uniffi_livekit_uniffi_fn_clone_bytestreamwriter(handle: Long, status: CallStatus): Long
    fun uniffi_livekit_uniffi_fn_free_bytestreamwriter(handle: Long, status: CallStatus)
    fun uniffi_livekit_uniffi_fn_clone_outgoingdatastreammanager(handle: Long, status: CallStatus): Long
    fun uniffi_livekit_uniffi_fn_free_outgoingdatastreammanager(handle: Long, status: CallStatus)
    fun uniffi_livekit_uniffi_fn_clone_remotedatatrack(handle: Long, status: CallStatus): Long
    fun uniffi_livekit_uniffi_fn_free_remotedatatrack(handle: Long, status: CallStatus)
    fun uniffi_livekit_uniffi_fn_clone_textstreamreader(handle: Long, status: CallStatus): Long
    fun uniffi_livekit_uniffi_fn_free_textstreamreader(handle: Long, status: CallStatus)
    fun uniffi_livekit_uniffi_fn_constructor_outgoingdatastreammanager_new(delegate: Long, registry: Long, status: CallStatus): Long
    fun uniffi_livekit_uniffi_fn_init_callback_vtable_localdatatrackmanagerdelegate(vtable: io.livekit.uniffi.UniffiVTableCallbackInterfaceLocalDataTrackManagerDelegate)
    fun uniffi_livekit_uniffi_fn_init_callback_vtable_outgoingdatastreammanagerdelegate(vtable: io.livekit.uniffi.UniffiVTableCallbackInterfaceOutgoingDataStreamManagerDelegate)
    fun uniffi_livekit_uniffi_fn_method_bytestreamwriter_close(handle: Long): Long
    fun uniffi_livekit_uniffi_fn_method_bytestreamwriter_close_with_reason(handle: Long, reason: io.livekit.uniffi.RustBuffer.ByValue): Long
    fun uniffi_livekit_uniffi_fn_method_bytestreamwriter_info(handle: Long, status: CallStatus): io.livekit.uniffi.RustBuffer.ByValue
    fun uniffi_livekit_uniffi_fn_method_bytestreamwriter_is_open(handle: Long): Long
    fun uniffi_livekit_uniffi_fn_method_bytestreamwriter_write(handle: Long, bytes: RustBuffer.ByValue): Long
    fun uniffi_livekit_uniffi_fn_method_outgoingdatastreammanager_send_bytes(handle: Long, bytes: RustBuffer.ByValue, options: io.livekit.uniffi.RustBuffer.ByValue): Long
    fun uniffi_livekit_uniffi_fn_method_outgoingdatastreammanager_send_file(handle: Long, path: io.livekit.uniffi.RustBuffer.ByValue, options: io.livekit.uniffi.RustBuffer.ByValue): Long
    fun uniffi_livekit_uniffi_fn_method_outgoingdatastreammanager_send_text(handle: Long, text: io.livekit.uniffi.RustBuffer.ByValue, options: io.livekit.uniffi.RustBuffer.ByValue): Long
    fun uniffi_livekit_uniffi_fn_method_outgoingdatastreammanager_stream_bytes(handle: Long, options: io.livekit.uniffi.RustBuffer.ByValue): Long
    fun uniffi_livekit_uniffi_fn_method_outgoingdatastreammanager_stream_text(handle: Long, options: io.livekit.uniffi.RustBuffer.ByValue): Long
    fun uniffi_livekit_uniffi_fn_method_remotedatatrack_info(handle: Long, status: CallStatus): io.livekit.uniffi.RustBuffer.ByValue
    fun uniffi_livekit_uniffi_fn_method_remotedatatrack_is_published(handle: Long, status: CallStatus): Byte
    fun uniffi_livekit_uniffi_fn_method_remotedatatrack_publisher_identity(handle: Long, status: CallStatus): io.livekit.uniffi.RustBuffer.ByValue
    fun uniffi_livekit_uniffi_fn_method_remotedatatrack_set_pipeline_options(handle: Long, options: io.livekit.uniffi.RustBuffer.ByValue, status: CallStatus)
    fun uniffi_livekit_uniffi_fn_method_remotedatatrack_subscribe(handle: Long): Long
    fun uniffi_livekit_uniffi_fn_method_remotedatatrack_subscribe_with_options(handle: Long, options: io.livekit.uniffi.RustBuffer.ByValue): Long
    fun uniffi_livekit_uniffi_fn_method_remotedatatrack_wait_for_unpublish(handle: Long): Long
    fun uniffi_livekit_uniffi_fn_method_textstreamreader_info(handle: Long, status: CallStatus): io.livekit.uniffi.RustBuffer.ByValue
    fun uniffi_livekit_uniffi_fn_method_textstreamreader_next(handle: Long): Long
    fun uniffi_livekit_uniffi_fn_method_textstreamreader_read_all(handle: Long): Long

    /** Calls go to the library, loaded on the first one (UniffiLib.fn(...) as well as UniffiLib.INSTANCE.fn(...)). */
    companion object : UniffiLib by uniffiForwarder() {
        val INSTANCE: UniffiLib get() = uniffiLibInstance
        val CLEANER: UniffiCleaner by lazy { UniffiCleaner.create() }
        val cleaner: UniffiCleaner get() = CLEANER
    }
}

/** As the generated findLibraryName: the override property, else the library's own name. */
fun uniffiLibraryName(): String =
    System.getProperty("uniffi.component.livekit_common.libraryOverride") ?: "livekit_uniffi"

// Like the generated `by lazy` loader, a failed load is tried again (and fails again) on the next call.
private val uniffiLibInstance: UniffiLib by lazy { Native.load(uniffiLibraryName(), UniffiLib::class.java) }

private fun uniffiForwarder(): UniffiLib = Proxy.newProxyInstance(
    UniffiLib::class.java.classLoader, arrayOf(UniffiLib::class.java)
) { _, method, args ->
    try {
        method.invoke(uniffiLibInstance, *(args ?: emptyArray()))
    } catch (e: InvocationTargetException) {
        throw e.targetException
    }
} as UniffiLib

/** A JNA callback taking one handle (free) or returning one (clone). */
interface UniffiCallbackInterfaceFree : Callback {
    fun callback(handle: Long)
}

interface UniffiCallbackInterfaceClone : Callback {
    fun callback(handle: Long): Long
}
