/*
 * Duplicates a decryption provider handle for native code: it finds the object under the given
 * handle and registers it again, returning a second handle.
 */
package uniffi.livekit_datatrack

import bindings.InternalException

/**
 * @suppress
 */
public object `uniffiCallbackInterfaceDecryptionProvider$uniffiClone` : UniffiCallbackInterfaceClone {
    override fun callback(handle: Long): Long {
        val obj = FfiConverterTypeDecryptionProvider.handleMap.map.get(handle)
            ?: throw InternalException("UniffiHandleMap.clone: Invalid handle")

        return FfiConverterTypeDecryptionProvider.handleMap.insert(obj)
    }

}
