/*
 * Closed hierarchy of data stream failures, each a distinct subclass so callers can match
 * exhaustively with `when`. Variants carrying details expose them as public fields and render them
 * into `message` as key=value text. The rest report an empty message. The companion acts as the
 * error handler that turns a Rust error buffer into one of these subclasses through the type's FFI
 * converter.
 */
package io.livekit.uniffi

/**
 * Error type for data stream operations.
 */
public sealed class DataStreamException: kotlin.Exception() {
    
    public class Internal(
    ) : DataStreamException() {
        /**
         * Variants without fields override `message` with an empty string rather than keeping the
         * inherited nullable value.
         */
        override val message
            get() = "" 
    }
    
    public class Io(
        public val `reason`: kotlin.String
    ) : DataStreamException() {
        override val message
            get() = "reason=${ `reason` }" 
    }
    
    public class SendFailed(
    ) : DataStreamException() {
        override val message
            get() = "" 
    }
    
    public class AbnormalEnd(
        public val `reason`: kotlin.String
    ) : DataStreamException() {
        override val message
            get() = "reason=${ `reason` }" 
    }
    
    public class Utf8(
        public val `reason`: kotlin.String
    ) : DataStreamException() {
        override val message
            get() = "reason=${ `reason` }" 
    }
    
    public class InvalidHeader(
    ) : DataStreamException() {
        override val message
            get() = "" 
    }
    
    public class Decompression(
    ) : DataStreamException() {
        override val message
            get() = "" 
    }
    
    public class EncryptionTypeMismatch(
        public val `expected`: EncryptionType
        , 
        public val `received`: EncryptionType
        
    ) : DataStreamException() {
        /**
         * Both encryption types appear in one line, formatted by each value's `toString`, so a
         * mismatch shows what was expected and what arrived.
         */
        override val message
            get() = "expected=${ `expected` }, received=${ `received` }" 
    }
    
    public class InvalidFileName(
    ) : DataStreamException() {
        override val message
            get() = "" 
    }
    
    public class HeaderTooLarge(
    ) : DataStreamException() {
        override val message
            get() = "" 
    }
    
    public class LengthExceeded(
    ) : DataStreamException() {
        override val message
            get() = "" 
    }
    
    public class AlreadyClosed(
    ) : DataStreamException() {
        override val message
            get() = "" 
    }
    
    public class PayloadTooLarge(
    ) : DataStreamException() {
        override val message
            get() = "" 
    }
    
    public class Incomplete(
    ) : DataStreamException() {
        override val message
            get() = "" 
    }
    
    public class MissedChunk(
    ) : DataStreamException() {
        override val message
            get() = "" 
    }
    
    
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<DataStreamException> {
        /**
         * Decoding is delegated entirely to `FfiConverterTypeDataStreamError`. The buffer's
         * contents decide which subclass comes back.
         */
        override fun lift(error_buf: RustBuffer.ByValue): DataStreamException = FfiConverterTypeDataStreamError.lift(error_buf)
    }
}
