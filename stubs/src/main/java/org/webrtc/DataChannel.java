// Stand-in for WebRTC for Android (org.webrtc, io.github.webrtc-sdk:android), which is not served here: only the
// members the app calls. No media is sent or received here.
package org.webrtc;

import java.nio.ByteBuffer;

/**
 * A data channel that never opens (the stand-in PeerConnection never connects): it stays CONNECTING until closed,
 * and send() refuses every message.
 */
public class DataChannel {
    public static class Init {
        public boolean ordered = true;
        public int maxRetransmitTimeMs = -1;
        public int maxRetransmits = -1;
        public String protocol = "";
        public boolean negotiated = false;
        public int id = -1;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);
        void onStateChange();
        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    private final String label;
    private Observer observer;
    private State state = State.CONNECTING;

    public DataChannel() { this(""); }

    DataChannel(String label) { this.label = label; }

    public void registerObserver(Observer observer) { this.observer = observer; }

    public void unregisterObserver() { observer = null; }

    public String label() { return label; }

    public int id() { return -1; }

    public State state() { return state; }

    public long bufferedAmount() { return 0L; }

    public boolean send(Buffer buffer) { return false; }

    public void close() {
        if (state == State.CLOSED) return;
        state = State.CLOSED;
        Observer o = observer;
        if (o != null) o.onStateChange();
    }

    public void dispose() { state = State.CLOSED; }
}
