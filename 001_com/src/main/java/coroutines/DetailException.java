// Written from its callers (ErrorEnumConverter: variant 5 of livekit_net's error, with one text field), beside its
// siblings; LiveKit's generated bindings (io.livekit:livekit-uniffi) are not served here.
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
