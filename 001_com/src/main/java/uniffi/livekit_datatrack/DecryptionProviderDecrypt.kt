/*
 * Runs a decrypt request from native code on the registered decryption provider and reports the
 * outcome only through the out-parameters. The handle selects the Kotlin object. The payload and
 * sender identity buffers are lifted to a byte array and a string, and the returned bytes are
 * lowered into the caller's return buffer. A DecryptException becomes status code 1 with a
 * serialized error. Any other exception becomes code 2 with a UTF-8 message.
 */
package uniffi.livekit_datatrack

import bindings.DecryptException
import bindings.InternalException
import diagnostics.ExceptionText
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction

internal object `uniffiCallbackInterfaceDecryptionProvider$decrypt`: UniffiCallbackInterfaceDecryptionProviderMethod0 {
    override fun callback(`uniffiHandle`: Long,`payload`: RustBuffer.ByValue,`senderIdentity`: RustBuffer.ByValue,`uniffiOutReturn`: uniffi.livekit_common.RustBuffer,`uniffiCallStatus`: UniffiRustCallStatus,) {
        // An unknown handle throws here, before the try, so it is not turned into a status code.
        val uniffiObj = FfiConverterTypeDecryptionProvider.handleMap.map.get(uniffiHandle)
            ?: throw InternalException("UniffiHandleMap.get: Invalid handle")
        val makeCall = { ->
            uniffiObj.`decrypt`(FfiConverterByteArray.lift(`payload`),FfiConverterString.lift(`senderIdentity`),)
        }
        val writeReturn = { returnValue: ByteArray ->
            uniffiOutReturn.setValue(uniffi.livekit_common.FfiConverterByteArray.lower(returnValue))
        }

        try {
            writeReturn(makeCall())
        } catch (e: Exception) {
            if (e is DecryptException) {
                uniffiCallStatus.code = 1
                uniffiCallStatus.error_buf = FfiConverterTypeDecryptError.lower(e)
            } else {
                var message = ""
                try {
                    // If describing the exception fails too, the error buffer is allocated with
                    // zero bytes.
                    message = ExceptionText.describe(e)
                } catch (t: Throwable) {
                    // keep the empty message
                }
                uniffiCallStatus.code = 2
                // Unexpected errors are reported as a UTF-8 message
                val encoder = Charsets.UTF_8.newEncoder()
                encoder.onMalformedInput(CodingErrorAction.REPORT)
                val encoded = encoder.encode(CharBuffer.wrap(message))
                // The buffer is sized from the encoded byte count, not the character count.
                val errorBuf = RustBuffer.alloc(encoded.limit().toLong())
                errorBuf.asByteBuffer()!!.put(encoded)
                uniffiCallStatus.error_buf = errorBuf
            }
        }

    }
}
