package coroutines;

public final class AbortException extends ChannelException {
    @Override
    public final String getMessage() {
        // Message is always empty; only the exception type identifies the cause.
        return "";
    }
}
