// Stand-in for LiveKit's generated UniFFI bindings (io.livekit:livekit-uniffi), which are not served here: variant 5
// of livekit_net's error, with one text field, written from its caller (ErrorEnumConverter) beside its siblings.
package coroutines;

public final class DetailException extends ChannelException {
    public final String v1;

    public DetailException(String v1) {
        this.v1 = v1;
    }

    @Override
    public final String getMessage() {
        return "v1=" + this.v1;
    }
}
