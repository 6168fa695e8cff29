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

    /** Code 2 with [e]'s text in UTF-8: how a foreign callback that threw reports it to Rust. */
    fun createUnexpectedStatus(e: Exception): UniffiRustCallStatus.ByValue =
        createCallStatus(2, e.toString().toByteArray().let { b -> RustBuffer.alloc(b.size.toLong()).also { it.asByteBuffer()!!.put(b) } })
}
