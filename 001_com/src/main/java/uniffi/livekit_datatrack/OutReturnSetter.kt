/*
 * Lowers an EncryptedPayload into the wrapped return buffer, so the encrypt callback can pass its
 * result back to native code.
 */
package uniffi.livekit_datatrack

import bindings.EncryptedPayload

class OutReturnSetter (private val returnBuffer: RustBuffer) : (EncryptedPayload) -> Unit {
                    override fun invoke(value: EncryptedPayload) {
                        returnBuffer.setValue(FfiConverterTypeEncryptedPayload.lower(value))
                    }
                }
