package io.livekit.uniffi

import errors.PushFrameErrorReason
import uniffi.livekit_datatrack.FfiConverterTypePushFrameErrorReason

public object PushFrameErrorReasonExternalErrorHandler : UniffiRustCallStatusErrorHandler<PushFrameErrorReason> {
    override fun lift(error_buf: RustBuffer.ByValue): PushFrameErrorReason {
        // Copy the buffer into the datatrack module's own RustBuffer type before lifting
        val value = uniffi.livekit_datatrack.RustBuffer.ByValue()
        value.capacity = error_buf.capacity
        value.len = error_buf.len
        // Only the pointer is copied, so both structs share the same native bytes.
        value.data = error_buf.data
        return FfiConverterTypePushFrameErrorReason.lift(value)
    }

}
