// Stand-in for the generated UniFFI bindings of LiveKit's Rust core (io.livekit:livekit-uniffi), component
// livekit_uniffi, which is not served here: the records, enums, errors, objects and delegates the bindings name,
// with only the members they call. Objects are Rust objects behind a handle (UniffiObject); their calls go to the
// native library, which is not on this machine. Where the tree names a type but none of its fields, it has none here.
package io.livekit.uniffi

import schema.SchemaEncoding
import java.nio.ByteBuffer

// Guess for the four enums: the constants of LiveKit's protocol and of Rust's log levels, in their order there.
enum class EncryptionType { NONE, GCM, CUSTOM }

enum class LogForwardLevel { ERROR, WARN, INFO, DEBUG, TRACE }

enum class LogForwardFilter { OFF, ERROR, WARN, INFO, DEBUG, TRACE }

enum class OperationType { CREATE, UPDATE, DELETE, REACTION }

data class LogForwardEntry(
    var level: LogForwardLevel,
    var target: String,
    var file: String?,
    var line: UInt?,
    var message: String,
)

data class DataTrackSchemaId(var name: String, var encoding: SchemaEncoding)

data class DataTrackOptions(var name: String, var schema: DataTrackSchemaId?, var frameEncoding: DataTrackFrameEncoding?)

data class DataTrackInfo(
    var sid: String,
    var name: String,
    var usesE2ee: Boolean,
    var schema: DataTrackSchemaId?,
    var frameEncoding: DataTrackFrameEncoding?,
)

data class DataTrackSubscribeOptions(var bufferSize: UInt)

data class RemoteDataTrackPipelineOptions(var maxPartialFrames: UInt)

data class PolledIncomingDataStreamManager(var manager: IncomingDataStreamManager, var streams: IncomingStreamQueue)

// Records the tree names without any field.
class DataTrackFrameEncoding

class VideoGrants

class SipGrants

class RoomConfiguration

class StreamByteOptions

class StreamTextOptions

class TextStreamInfo

class SignalRequest

/** Handling a signal response failed; the variant tells why, the message carries Rust's text. */
sealed class HandleSignalResponseException(message: String) : Exception(message) {
    class Decode(message: String) : HandleSignalResponseException(message)

    class EmptyMessage(message: String) : HandleSignalResponseException(message)

    class UnsupportedType(message: String) : HandleSignalResponseException(message)

    class Internal(message: String) : HandleSignalResponseException(message)
}

/** A delegate could not deliver the packets it was handed. */
sealed class PacketDeliveryException : Exception() {
    class Failed(val reason: String) : PacketDeliveryException() {
        override val message get() = "reason=$reason"
    }
}

/** Subscribing to a remote data track failed (livekit_datatrack); the message carries Rust's text. */
open class DataTrackSubscribeException(message: String) : Exception(message)

// Guess: a flat error as the other livekit_datatrack errors (ErrorFfiConverter): a 1-based tag, then the message.
object DataTrackSubscribeExceptionExternalErrorHandler : UniffiRustCallStatusErrorHandler<DataTrackSubscribeException> {
    private val converter = object : FfiConverterRustBuffer<DataTrackSubscribeException> {
        override fun read(buf: ByteBuffer): DataTrackSubscribeException {
            buf.getInt()
            return DataTrackSubscribeException(FfiConverterString.read(buf))
        }

        override fun allocationSize(value: DataTrackSubscribeException) = 4UL

        override fun write(value: DataTrackSubscribeException, buf: ByteBuffer) {
            buf.putInt(1)
        }
    }

    override fun lift(error_buf: RustBuffer.ByValue) = converter.lift(error_buf)
}

class DataTrackStream(withHandle: UniffiWithHandle, handle: Long) : UniffiObject(handle, "datatrackstream")

class IncomingStreamQueue(withHandle: UniffiWithHandle, handle: Long) : UniffiObject(handle, "incomingstreamqueue")

class LocalDataTrack(withHandle: UniffiWithHandle, handle: Long) : UniffiObject(handle, "localdatatrack")

class LocalDataTrackManager(withHandle: UniffiWithHandle, handle: Long) : UniffiObject(handle, "localdatatrackmanager")

class RemoteDataTrackManager(withHandle: UniffiWithHandle, handle: Long) : UniffiObject(handle, "remotedatatrackmanager")

class IncomingDataStreamManager(withHandle: UniffiWithHandle, handle: Long) : UniffiObject(handle, "incomingdatastreammanager")

class OutgoingPacketQueue(withHandle: UniffiWithHandle, handle: Long) : UniffiObject(handle, "outgoingpacketqueue")

class ByteStreamReader(withHandle: UniffiWithHandle, handle: Long) : UniffiObject(handle, "bytestreamreader")

class TextStreamWriter(withHandle: UniffiWithHandle, handle: Long) : UniffiObject(handle, "textstreamwriter")

interface TextStreamReaderInterface {
    fun info(): TextStreamInfo

    suspend fun next(): String?

    suspend fun readAll(): String
}

interface RemoteDataTrackInterface {
    suspend fun subscribe(): DataTrackStream

    suspend fun subscribeWithOptions(options: DataTrackSubscribeOptions): DataTrackStream

    suspend fun waitForUnpublish()

    fun info(): DataTrackInfo

    fun isPublished(): Boolean

    fun publisherIdentity(): String

    fun setPipelineOptions(options: RemoteDataTrackPipelineOptions)
}

/** Rust hands the packets an outgoing data stream made, to be sent on. */
interface OutgoingDataStreamManagerDelegate {
    suspend fun onPacketsAvailable(packets: List<ByteArray>)
}

/** Rust hands a local data track's signal requests and packets, to be sent on. */
interface LocalDataTrackManagerDelegate {
    fun onSignalRequest(request: SignalRequest)

    fun onPacketsAvailable(packets: List<ByteArray>)
}

interface RemoteParticipantRegistryDelegate

interface RemoteDataTrackManagerDelegate

interface IncomingDataStreamManagerDelegate

// A delegate implemented on the Rust side, reached by handle.
class OutgoingDataStreamManagerDelegateImpl(withHandle: UniffiWithHandle, handle: Long) :
    UniffiObject(handle, "outgoingdatastreammanagerdelegate"), OutgoingDataStreamManagerDelegate {
    override suspend fun onPacketsAvailable(packets: List<ByteArray>) = uniffiRustCallAsync(
        uniffiFunction("uniffi_livekit_uniffi_fn_method_outgoingdatastreammanagerdelegate_on_packets_available")
            .invokeLong(arrayOf(uniffiCloneHandle(), FfiConverterSequenceTypeBytes.lower(packets))),
        { future, callback, continuation -> UniffiLib.ffi_livekit_uniffi_rust_future_poll_void(future, callback, continuation) },
        { future, status -> UniffiLib.ffi_livekit_uniffi_rust_future_complete_void(future, status) },
        { future -> UniffiLib.ffi_livekit_uniffi_rust_future_free_void(future) },
        { },
        FfiConverterTypePacketDeliveryErrorHandler,
    )
}

class LocalDataTrackManagerDelegateImpl(withHandle: UniffiWithHandle, handle: Long) :
    UniffiObject(handle, "localdatatrackmanagerdelegate"), LocalDataTrackManagerDelegate {
    override fun onSignalRequest(request: SignalRequest) = uniffiRustCall {
        uniffiFunction("uniffi_livekit_uniffi_fn_method_localdatatrackmanagerdelegate_on_signal_request")
            .invokeVoid(arrayOf(uniffiCloneHandle(), FfiConverterTypeSignalRequest.lower(request), it))
    }

    override fun onPacketsAvailable(packets: List<ByteArray>) = uniffiRustCall {
        uniffiFunction("uniffi_livekit_uniffi_fn_method_localdatatrackmanagerdelegate_on_packets_available")
            .invokeVoid(arrayOf(uniffiCloneHandle(), FfiConverterSequenceTypeBytes.lower(packets), it))
    }
}

class RemoteParticipantRegistryDelegateImpl(withHandle: UniffiWithHandle, handle: Long) :
    UniffiObject(handle, "remoteparticipantregistrydelegate"), RemoteParticipantRegistryDelegate

class RemoteDataTrackManagerDelegateImpl(withHandle: UniffiWithHandle, handle: Long) :
    UniffiObject(handle, "remotedatatrackmanagerdelegate"), RemoteDataTrackManagerDelegate

class IncomingDataStreamManagerDelegateImpl(withHandle: UniffiWithHandle, handle: Long) :
    UniffiObject(handle, "incomingdatastreammanagerdelegate"), IncomingDataStreamManagerDelegate

/** The error a Rust-side delegate's delivery ends in, read as the bindings' FfiConverterTypePacketDeliveryError does. */
private object FfiConverterTypePacketDeliveryErrorHandler : UniffiRustCallStatusErrorHandler<PacketDeliveryException> {
    override fun lift(error_buf: RustBuffer.ByValue) = object : FfiConverterRustBuffer<PacketDeliveryException> {
        override fun read(buf: ByteBuffer): PacketDeliveryException = when (buf.getInt()) {
            1 -> PacketDeliveryException.Failed(FfiConverterString.read(buf))
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }

        override fun allocationSize(value: PacketDeliveryException) = 0UL

        override fun write(value: PacketDeliveryException, buf: ByteBuffer) {}
    }.lift(error_buf)
}

/** Converters of the types above that carry no field: nothing of them is written. */
open class FfiConverterEmptyRecord<T>(private val make: () -> T) : FfiConverterRustBuffer<T> {
    override fun read(buf: ByteBuffer) = make()

    override fun allocationSize(value: T) = 0UL

    override fun write(value: T, buf: ByteBuffer) {}
}

object FfiConverterTypeDataTrackFrameEncoding : FfiConverterEmptyRecord<DataTrackFrameEncoding>(::DataTrackFrameEncoding)

object FfiConverterOptionalTypeDataTrackFrameEncoding : FfiConverterOptional<DataTrackFrameEncoding>(FfiConverterTypeDataTrackFrameEncoding)

object FfiConverterTypeVideoGrants : FfiConverterEmptyRecord<VideoGrants>(::VideoGrants)

object FfiConverterTypeSIPGrants : FfiConverterEmptyRecord<SipGrants>(::SipGrants)

object FfiConverterTypeRoomConfiguration : FfiConverterEmptyRecord<RoomConfiguration>(::RoomConfiguration)

object FfiConverterOptionalTypeRoomConfiguration : FfiConverterOptional<RoomConfiguration>(FfiConverterTypeRoomConfiguration)

object FfiConverterTypeStreamByteOptions : FfiConverterEmptyRecord<StreamByteOptions>(::StreamByteOptions)

object FfiConverterTypeStreamTextOptions : FfiConverterEmptyRecord<StreamTextOptions>(::StreamTextOptions)

object FfiConverterTypeTextStreamInfo : FfiConverterEmptyRecord<TextStreamInfo>(::TextStreamInfo)

object FfiConverterTypeSignalRequest : FfiConverterEmptyRecord<SignalRequest>(::SignalRequest)

/** An object crosses as its handle; lifting wraps the handle Rust gave. */
open class FfiConverterObject<T : UniffiObject>(private val wrap: (Long) -> T) : FfiConverter<T, Long> {
    override fun lift(value: Long) = wrap(value)

    override fun lower(value: T) = value.uniffiCloneHandle()

    override fun read(buf: ByteBuffer) = lift(buf.getLong())

    override fun allocationSize(value: T) = 8UL

    override fun write(value: T, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}

object FfiConverterTypeTextStreamWriter : FfiConverterObject<TextStreamWriter>({ TextStreamWriter(UniffiWithHandle, it) })
