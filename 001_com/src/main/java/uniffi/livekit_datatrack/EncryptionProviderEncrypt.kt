/*
 * Runs an encrypt request from native code on the registered encryption provider. The handle
 * selects the Kotlin object and the payload buffer is lifted to a byte array. The resulting
 * EncryptedPayload is lowered into the return buffer by OutReturnSetter. An EncryptException
 * becomes status code 1 with a serialized error, and any other exception becomes code 2 with a
 * UTF-8 message.
 */
package uniffi.livekit_datatrack

import bindings.EncryptException
import bindings.InternalException
import diagnostics.ExceptionText
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction

internal object `uniffiCallbackInterfaceEncryptionProvider$encrypt`: UniffiCallbackInterfaceEncryptionProviderMethod0 {
    override fun callback(
        `uniffiHandle`: Long,
        `payload`: uniffi.livekit_common.RustBuffer.ByValue,
        `uniffiOutReturn`: RustBuffer,
        `uniffiCallStatus`: UniffiRustCallStatus,
    ) {
        // A missing handle throws outside the try below, so no status code is set for it.
        val uniffiObj = FfiConverterTypeEncryptionProvider.handleMap.map.get(uniffiHandle)
            ?: throw InternalException("UniffiHandleMap.get: Invalid handle")
        val makeCall = { ->
            uniffiObj.`encrypt`(uniffi.livekit_common.FfiConverterByteArray.lift(`payload`))
        }
        val writeReturn = OutReturnSetter(uniffiOutReturn)

        try {
            writeReturn(makeCall())
        } catch (e: Exception) {
            if (e is EncryptException) {
                uniffiCallStatus.code = 1
                uniffiCallStatus.error_buf = FfiConverterTypeEncryptError.lower(e)
            } else {
                var message = ""
                try {
                    message = ExceptionText.describe(e)
                } catch (t: Throwable) {
                    // keep the empty message
                }
                uniffiCallStatus.code = 2
                // Unexpected errors are reported as a UTF-8 message
                val encoder = Charsets.UTF_8.newEncoder()
                encoder.onMalformedInput(CodingErrorAction.REPORT)
                val encoded = encoder.encode(CharBuffer.wrap(message))
                // For a message of three two-byte characters, encoded.limit() is 6, so six bytes
                // are allocated.
                val errorBuf = RustBuffer.alloc(encoded.limit().toLong())
                errorBuf.asByteBuffer()!!.put(encoded)
                uniffiCallStatus.error_buf = errorBuf
            }
        }
    }
}
