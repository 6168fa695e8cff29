package coroutines;

import com.torrato.ddz.TextFormat;

public final class StatusException extends ChannelException {
    public final short code;

    public StatusException(short code) {
        this.code = code;
    }

    @Override
    public final String getMessage() {
        // Message is the text "status=" combined with the code, so a negative code reads as
        // negative.
        return TextFormat.format("status=", String.valueOf(this.code));
    }
}
