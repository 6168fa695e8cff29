/*
 * Releases an encryption provider handle by removing its entry from the shared handle map.
 */
package uniffi.livekit_datatrack

/**
 * @suppress
 */
public object `uniffiCallbackInterfaceEncryptionProvider$uniffiFree` : UniffiCallbackInterfaceFree {
    override fun callback(handle: Long) {
        FfiConverterTypeEncryptionProvider.handleMap.remove(handle)
    }

}
