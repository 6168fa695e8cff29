package coroutines;

public final class CancelledException extends ChannelException {
    @Override
    public final String getMessage() {
        // Message is always empty; only the exception type identifies the cause.
        return "";
    }
}
