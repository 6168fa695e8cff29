package coroutines;

import uniffi.livekit_net.s_2;

public abstract class ChannelException extends Exception {
    /**
     * Single shared instance, created once when this class loads.
     */
    public static final s_2 CLOSED = new s_2();
}
