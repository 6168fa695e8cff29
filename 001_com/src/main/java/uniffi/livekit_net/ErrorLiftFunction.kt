package uniffi.livekit_net

import coroutines.ConnectionException

// A function that lifts a [RustBuffer] into the
// associated error
internal object ErrorLiftFunction : Function1<RustBuffer.ByValue, ConnectionException> {
    override fun invoke(buf: RustBuffer.ByValue): ConnectionException
    {
        // ConnectionErrorConverter's wire format decides which error is produced.
        return FfiConverterHelper.liftValue(ConnectionErrorConverter, buf);
    }
}
