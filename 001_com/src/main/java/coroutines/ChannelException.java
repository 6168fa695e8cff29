package coroutines;

import uniffi.livekit_net.ErrorLifter;

public abstract sealed class ChannelException extends Exception
        permits CancelledException, ReasonException, StatusException, AbortException, DetailException {
    /**
     * The error handler of this error type, turning an error buffer from Rust into one of its variants.
     */
    public static final ErrorLifter CLOSED = ErrorLifter.INSTANCE;
}
