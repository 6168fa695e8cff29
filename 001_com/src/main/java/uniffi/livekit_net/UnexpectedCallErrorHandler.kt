package uniffi.livekit_net

import runtime.InternalException

// Frees the error buffer and reports the call error as unexpected.
internal object UnexpectedCallErrorHandler: UniffiRustCallStatusErrorHandler<InternalException> {
    /**
     * The buffer's contents are discarded, and every call error gets this message.
     */
    override fun lift(error_buf: RustBuffer.ByValue): InternalException {
        RustBufferHelper.free(error_buf)
        return InternalException("Unexpected CALL_ERROR")
    }
}
