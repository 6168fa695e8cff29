package uniffi.livekit_net

 internal object CallStatusFactory {
    /**
     * Code 1 and 2 are set by the coroutines; errorBuf goes into the status as given.
     */
    fun createCallStatus(code: Byte, errorBuf: RustBuffer.ByValue): UniffiRustCallStatus.ByValue {
        val callStatus = UniffiRustCallStatus.ByValue()
        callStatus.code = code
        callStatus.error_buf = errorBuf
        return callStatus
    }
}
