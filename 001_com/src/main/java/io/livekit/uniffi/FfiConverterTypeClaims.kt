/*
 * Converts Claims to and from a ByteBuffer by delegating each of its eleven fields, in a fixed
 * order, to the matching converter. These include nested converters for the two grant types, the
 * attribute map and the optional room configuration. Nothing in the bytes marks where one field
 * ends, so read, write and allocationSize must keep identical order.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeClaims : FfiConverterRustBuffer<Claims> {
    override fun read(buf: ByteBuffer): Claims {
        // Named arguments are evaluated top to bottom, so this list sets the read order and
        // mirrors write below field for field.
        return Claims(
            exp = FfiConverterULong.read(buf),
            iss = FfiConverterString.read(buf),
            nbf = FfiConverterULong.read(buf),
            sub = FfiConverterString.read(buf),
            name = FfiConverterString.read(buf),
            video = FfiConverterTypeVideoGrants.read(buf),
            sip = FfiConverterTypeSIPGrants.read(buf),
            sha256 = FfiConverterString.read(buf),
            metadata = FfiConverterString.read(buf),
            attributes = FfiConverterMapStringString.read(buf),
            roomConfiguration = FfiConverterOptionalTypeRoomConfiguration.read(buf),
        )
    }

    /**
     * A new field has to be added at the same position here, in read and in allocationSize.
     * Otherwise every field after it is decoded from the wrong bytes.
     */
    override fun write(value: Claims, buf: ByteBuffer) {
        FfiConverterULong.write(value.exp, buf)
        FfiConverterString.write(value.iss, buf)
        FfiConverterULong.write(value.nbf, buf)
        FfiConverterString.write(value.sub, buf)
        FfiConverterString.write(value.name, buf)
        FfiConverterTypeVideoGrants.write(value.video, buf)
        FfiConverterTypeSIPGrants.write(value.sip, buf)
        FfiConverterString.write(value.sha256, buf)
        FfiConverterString.write(value.metadata, buf)
        FfiConverterMapStringString.write(value.attributes, buf)
        FfiConverterOptionalTypeRoomConfiguration.write(value.roomConfiguration, buf)
    }

    /**
     * The total is the sum of each field's converter size, in write order.
     */
    override fun allocationSize(value: Claims) = (
            FfiConverterULong.allocationSize(value.exp)
            + FfiConverterString.allocationSize(value.iss)
            + FfiConverterULong.allocationSize(value.nbf)
            + FfiConverterString.allocationSize(value.sub)
            + FfiConverterString.allocationSize(value.name)
            + FfiConverterTypeVideoGrants.allocationSize(value.video)
            + FfiConverterTypeSIPGrants.allocationSize(value.sip)
            + FfiConverterString.allocationSize(value.sha256)
            + FfiConverterString.allocationSize(value.metadata)
            + FfiConverterMapStringString.allocationSize(value.attributes)
            + FfiConverterOptionalTypeRoomConfiguration.allocationSize(value.roomConfiguration)
    )
}
