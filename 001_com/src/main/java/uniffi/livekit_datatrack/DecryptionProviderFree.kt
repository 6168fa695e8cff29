/*
 * Releases a decryption provider handle by removing its entry from the shared handle map.
 */
package uniffi.livekit_datatrack

/**
 * @suppress
 */
public object `uniffiCallbackInterfaceDecryptionProvider$uniffiFree` : UniffiCallbackInterfaceFree {
    override fun callback(handle: Long) {
        FfiConverterTypeDecryptionProvider.handleMap.remove(handle)
    }

}
