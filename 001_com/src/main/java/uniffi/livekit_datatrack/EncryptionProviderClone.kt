/*
 * Duplicates an encryption provider handle for native code: it finds the object under the given
 * handle and registers it again, returning a second handle.
 */
package uniffi.livekit_datatrack

import bindings.InternalException

/**
 * @suppress
 */
public object `uniffiCallbackInterfaceEncryptionProvider$uniffiClone` : UniffiCallbackInterfaceClone {
    override fun callback(handle: Long): Long {
        val obj = FfiConverterTypeEncryptionProvider.handleMap.map.get(handle)
            ?: throw InternalException("UniffiHandleMap.clone: Invalid handle")

        return FfiConverterTypeEncryptionProvider.handleMap.insert(obj)
    }

}
