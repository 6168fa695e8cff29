/*
 * Encodes a DataTrackSchemaId as its name string followed by a 4-byte encoding tag. Tags 1 to 8
 * stand for the fixed SchemaEncoding variants with nothing after them. Tag 9 means
 * CustomSchemaEncoding, which is followed by a 4-byte byte count and then its UTF-8 text. read
 * decodes this layout, write produces it, and allocationSize reserves room for it.
 */
package io.livekit.uniffi

import schema.CustomSchemaEncoding
import schema.SchemaEncoding
import schema.SchemaEncodingVariant1
import schema.SchemaEncodingVariant2
import schema.SchemaEncodingVariant3
import schema.SchemaEncodingVariant4
import schema.SchemaEncodingVariant5
import schema.SchemaEncodingVariant6
import schema.SchemaEncodingVariant7
import schema.SchemaEncodingVariant8

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction

import kotlin.text.Charsets

public object FfiConverterTypeDataTrackSchemaId: FfiConverterRustBuffer<DataTrackSchemaId> {
    override fun read(buf: ByteBuffer): DataTrackSchemaId {
        val name = FfiConverterString.read(buf)
        // The name must be read first because write places it before the tag. Any tag outside 1 to
        // 9 throws.
        val encoding: SchemaEncoding = when (buf.getInt()) {
            1 -> SchemaEncodingVariant1
            2 -> SchemaEncodingVariant2
            3 -> SchemaEncodingVariant3
            4 -> SchemaEncodingVariant4
            5 -> SchemaEncodingVariant5
            6 -> SchemaEncodingVariant6
            7 -> SchemaEncodingVariant7
            8 -> SchemaEncodingVariant8
            9 -> {
                // length-prefixed UTF-8 string
                val bytes = ByteArray(buf.getInt())
                buf.get(bytes)
                // Decoding through this String constructor replaces malformed UTF-8 with
                // substitute characters rather than failing.
                CustomSchemaEncoding(String(bytes, Charsets.UTF_8))
            }
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
        return DataTrackSchemaId(
            name,
            encoding,
        )
    }

    override fun allocationSize(value: DataTrackSchemaId): ULong {
        val encoding = value.`encoding`
        // The custom case reserves an upper bound rather than the exact size. For "abc", it
        // reserves 8 + 3 × 3 = 17 bytes, while write uses only 4 + 4 + 3 = 11.
        return (
            FfiConverterString.allocationSize(value.`name`) +
            when (encoding) {
                is SchemaEncodingVariant1,
                is SchemaEncodingVariant2,
                is SchemaEncodingVariant3,
                is SchemaEncodingVariant4,
                is SchemaEncodingVariant5,
                is SchemaEncodingVariant6,
                is SchemaEncodingVariant7,
                is SchemaEncodingVariant8 -> 4UL
                // tag, length prefix and up to 3 bytes per UTF-16 char
                is CustomSchemaEncoding -> 8UL + encoding.value.length.toULong() * 3UL
            }
        )
    }

    override fun write(value: DataTrackSchemaId, buf: ByteBuffer) {
        FfiConverterString.write(value.`name`, buf)
        when (val encoding = value.`encoding`) {
            is SchemaEncodingVariant1 -> buf.putInt(1)
            is SchemaEncodingVariant2 -> buf.putInt(2)
            is SchemaEncodingVariant3 -> buf.putInt(3)
            is SchemaEncodingVariant4 -> buf.putInt(4)
            is SchemaEncodingVariant5 -> buf.putInt(5)
            is SchemaEncodingVariant6 -> buf.putInt(6)
            is SchemaEncodingVariant7 -> buf.putInt(7)
            is SchemaEncodingVariant8 -> buf.putInt(8)
            is CustomSchemaEncoding -> {
                buf.putInt(9)
                val encoder = Charsets.UTF_8.newEncoder()
                // With REPORT, encode throws a CharacterCodingException on malformed input, such
                // as an unpaired surrogate, after the tag 9 has already been written.
                encoder.onMalformedInput(CodingErrorAction.REPORT)
                val bytes = encoder.encode(CharBuffer.wrap(encoding.value))
                // limit() is the encoded byte count, which can exceed the character count for
                // non-ASCII text. It is the count read uses to size its array.
                buf.putInt(bytes.limit())
                buf.put(bytes)
            }
        }
    }
}
