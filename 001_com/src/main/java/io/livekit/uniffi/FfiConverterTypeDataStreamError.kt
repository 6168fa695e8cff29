/*
 * Serializes DataStreamException values to and from a byte buffer, tagging each variant with a
 * 4-byte integer from 1 to 15 and following it with that variant's fields, if any. The three
 * methods must stay in step. write emits the tag and then the fields, allocationSize counts those
 * same bytes, and read uses the tag to pick the variant and then consumes the fields in the same
 * order. Changing a tag or a field order in one method without the others would make the other
 * side decode the wrong variant or misread the bytes that follow.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeDataStreamError: FfiConverterRustBuffer<DataStreamException> {
    override fun read(buf: ByteBuffer): DataStreamException {
            // The tag is consumed before any field, so the buffer must be positioned at the start
            // of an encoded error. An unknown tag throws before any further bytes are read.
            return when(buf.getInt()) {
            1 -> DataStreamException.AlreadyClosed()
            // Only AbnormalEnd, Utf8 and Io carry a reason string, which is read right after the
            // tag. The other simple variants take nothing more from the buffer.
            2 -> DataStreamException.AbnormalEnd(
                FfiConverterString.read(buf),
                )
            3 -> DataStreamException.Utf8(
                FfiConverterString.read(buf),
                )
            4 -> DataStreamException.InvalidHeader()
            5 -> DataStreamException.MissedChunk()
            6 -> DataStreamException.LengthExceeded()
            7 -> DataStreamException.Incomplete()
            8 -> DataStreamException.SendFailed()
            9 -> DataStreamException.Io(
                FfiConverterString.read(buf),
                )
            10 -> DataStreamException.Internal()
            // The two arguments are positional, so the first encryption type read becomes expected
            // and the second becomes received, matching the order write uses.
            11 -> DataStreamException.EncryptionTypeMismatch(
                FfiConverterTypeEncryptionType.read(buf),
                FfiConverterTypeEncryptionType.read(buf),
                )
            12 -> DataStreamException.HeaderTooLarge()
            13 -> DataStreamException.PayloadTooLarge()
            14 -> DataStreamException.Decompression()
            15 -> DataStreamException.InvalidFileName()
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    /**
     * Every variant costs 4 bytes for its tag. Variants with fields add the sizes their field
     * converters report, so EncryptionTypeMismatch costs 4 plus the sizes of both encryption
     * types.
     */
    override fun allocationSize(value: DataStreamException): ULong {
        return when(value) {
            is DataStreamException.AlreadyClosed -> (
                4UL
            )
            is DataStreamException.AbnormalEnd -> (
                4UL +
                FfiConverterString.allocationSize(value.`reason`)
            )
            is DataStreamException.Utf8 -> (
                4UL +
                FfiConverterString.allocationSize(value.`reason`)
            )
            is DataStreamException.InvalidHeader -> (
                4UL
            )
            is DataStreamException.MissedChunk -> (
                4UL
            )
            is DataStreamException.LengthExceeded -> (
                4UL
            )
            is DataStreamException.Incomplete -> (
                4UL
            )
            is DataStreamException.SendFailed -> (
                4UL
            )
            is DataStreamException.Io -> (
                4UL +
                FfiConverterString.allocationSize(value.`reason`)
            )
            is DataStreamException.Internal -> (
                4UL
            )
            is DataStreamException.EncryptionTypeMismatch -> (
                4UL +
                FfiConverterTypeEncryptionType.allocationSize(value.`expected`) +
                FfiConverterTypeEncryptionType.allocationSize(value.`received`)
            )
            is DataStreamException.HeaderTooLarge -> (
                4UL
            )
            is DataStreamException.PayloadTooLarge -> (
                4UL
            )
            is DataStreamException.Decompression -> (
                4UL
            )
            is DataStreamException.InvalidFileName -> (
                4UL
            )
        }
    }

    /**
     * Writes with no capacity check, so the buffer must already have at least
     * allocationSize(value) bytes remaining.
     */
    override fun write(value: DataStreamException, buf: ByteBuffer) {
        when(value) {
            is DataStreamException.AlreadyClosed -> {
                buf.putInt(1)
                Unit
            }
            is DataStreamException.AbnormalEnd -> {
                buf.putInt(2)
                FfiConverterString.write(value.`reason`, buf)
                Unit
            }
            is DataStreamException.Utf8 -> {
                buf.putInt(3)
                FfiConverterString.write(value.`reason`, buf)
                Unit
            }
            is DataStreamException.InvalidHeader -> {
                buf.putInt(4)
                Unit
            }
            is DataStreamException.MissedChunk -> {
                buf.putInt(5)
                Unit
            }
            is DataStreamException.LengthExceeded -> {
                buf.putInt(6)
                Unit
            }
            is DataStreamException.Incomplete -> {
                buf.putInt(7)
                Unit
            }
            is DataStreamException.SendFailed -> {
                buf.putInt(8)
                Unit
            }
            is DataStreamException.Io -> {
                buf.putInt(9)
                FfiConverterString.write(value.`reason`, buf)
                Unit
            }
            is DataStreamException.Internal -> {
                buf.putInt(10)
                Unit
            }
            is DataStreamException.EncryptionTypeMismatch -> {
                buf.putInt(11)
                // Expected must be written before received because read assigns the two values by
                // position.
                FfiConverterTypeEncryptionType.write(value.`expected`, buf)
                FfiConverterTypeEncryptionType.write(value.`received`, buf)
                Unit
            }
            is DataStreamException.HeaderTooLarge -> {
                buf.putInt(12)
                Unit
            }
            is DataStreamException.PayloadTooLarge -> {
                buf.putInt(13)
                Unit
            }
            is DataStreamException.Decompression -> {
                buf.putInt(14)
                Unit
            }
            is DataStreamException.InvalidFileName -> {
                // 15 is the highest tag. A new variant needs a new tag in write, a matching branch
                // in read and an entry in allocationSize.
                buf.putInt(15)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }


}
