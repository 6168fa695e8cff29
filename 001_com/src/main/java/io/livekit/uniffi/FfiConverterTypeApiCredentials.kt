/*
 * Serializes ApiCredentials as two consecutive strings, key then secret, and reads them back in
 * that same order.
 */
package io.livekit.uniffi

import java.nio.ByteBuffer

public object FfiConverterTypeApiCredentials : FfiConverterRustBuffer<ApiCredentials> {
    override fun read(buf: ByteBuffer): ApiCredentials {
        return ApiCredentials(
            key = FfiConverterString.read(buf),
            secret = FfiConverterString.read(buf),
        )
    }

    override fun write(value: ApiCredentials, buf: ByteBuffer) {
        FfiConverterString.write(value.key, buf)
        FfiConverterString.write(value.secret, buf)
    }

    /**
     * Sums the sizes the string converter reports for both fields, in the same order that write
     * emits them.
     */
    override fun allocationSize(value: ApiCredentials) = (
            FfiConverterString.allocationSize(value.key)
            + FfiConverterString.allocationSize(value.secret)
    )
}
