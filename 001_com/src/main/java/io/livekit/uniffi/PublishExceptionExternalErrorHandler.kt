package io.livekit.uniffi

import errors.PublishException
import uniffi.livekit_datatrack.ErrorFfiConverter

public object PublishExceptionExternalErrorHandler : UniffiRustCallStatusErrorHandler<PublishException> {
    override fun lift(error_buf: RustBuffer.ByValue): PublishException {
        // Copy the buffer into the datatrack module's own RustBuffer type before lifting
        val value = uniffi.livekit_datatrack.RustBuffer.ByValue()
        value.capacity = error_buf.capacity
        value.len = error_buf.len
        // Only the pointer is copied, so both structs share the same native bytes.
        value.data = error_buf.data
        return ErrorFfiConverter.lift(value)
    }

}
