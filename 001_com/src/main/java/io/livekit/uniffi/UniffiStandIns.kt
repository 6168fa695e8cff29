// Stand-in for the generated UniFFI bindings of LiveKit's Rust core (io.livekit:livekit-uniffi), which is not
// served here: the types the bindings name but lack that themselves name classes of these bindings, so they stand
// here rather than in stubs/ (the rest is in stubs/src/main/java/io/livekit/uniffi). Only the members called.
package io.livekit.uniffi

import java.nio.ByteBuffer

interface ByteStreamWriterInterface {
    suspend fun closeStream()

    suspend fun closeWithReason(reason: String)

    suspend fun isOpen(): Boolean

    suspend fun write(bytes: ByteArray)

    fun info(): ByteStreamInfo
}

interface OutgoingDataStreamManagerInterface {
    suspend fun sendBytes(bs: ByteArray, options: StreamByteOptions): ByteStreamInfo

    suspend fun sendFile(path: String, options: StreamByteOptions): ByteStreamInfo

    suspend fun sendText(text: String, options: StreamTextOptions): TextStreamInfo

    suspend fun streamBytes(options: StreamByteOptions): ByteStreamWriter

    suspend fun streamText(options: StreamTextOptions): TextStreamWriter
}

/** A stream another participant opened: who, and a reader for its bytes or its text. */
data class OpenedStream(var identity: String, var byteReader: ByteStreamReader?, var textReader: TextStreamReader?)

object FfiConverterTypeTextStreamReader : FfiConverter<TextStreamReader, Long> {
    override fun lift(value: Long) = TextStreamReader(UniffiWithHandle, value)

    override fun lower(value: TextStreamReader) = value.uniffiCloneHandle()

    override fun read(buf: ByteBuffer) = lift(buf.getLong())

    override fun allocationSize(value: TextStreamReader) = 8UL

    override fun write(value: TextStreamReader, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}

object FfiConverterOptionalTypeTextStreamReader : FfiConverterOptional<TextStreamReader>(FfiConverterTypeTextStreamReader)

object FfiConverterOptionalTypeByteStreamReader : FfiConverterOptional<ByteStreamReader>(FfiConverterTypeByteStreamReader)

object FfiConverterOptionalTypeDataTrackSchemaId : FfiConverterOptional<DataTrackSchemaId>(FfiConverterTypeDataTrackSchemaId)

/** A flat error: the 1-based tag of the variant (in AccessTokenException's order), then Rust's message. */
object FfiConverterTypeAccessTokenError : FfiConverterRustBuffer<AccessTokenException> {
    override fun read(buf: ByteBuffer): AccessTokenException = when (buf.getInt()) {
        1 -> AccessTokenException.Encoding(FfiConverterString.read(buf))
        2 -> AccessTokenException.InvalidEnv(FfiConverterString.read(buf))
        3 -> AccessTokenException.InvalidClaims(FfiConverterString.read(buf))
        4 -> AccessTokenException.InvalidKeys(FfiConverterString.read(buf))
        else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
    }

    override fun allocationSize(value: AccessTokenException) = 4UL

    override fun write(value: AccessTokenException, buf: ByteBuffer) {
        buf.putInt(
            when (value) {
                is AccessTokenException.Encoding -> 1
                is AccessTokenException.InvalidEnv -> 2
                is AccessTokenException.InvalidClaims -> 3
                is AccessTokenException.InvalidKeys -> 4
            }
        )
    }
}
