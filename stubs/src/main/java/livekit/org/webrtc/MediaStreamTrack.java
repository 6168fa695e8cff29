// Stand-in for the WebRTC copy bundled with the LiveKit Android SDK (livekit.org.webrtc,
// io.github.webrtc-sdk:android-prefixed), which is not served here: only the members the app calls. No media is sent
// or received here.
package livekit.org.webrtc;

/** A track holds only its id and enabled flag. */
public class MediaStreamTrack {
    private final String id;
    private boolean enabled = true;

    public MediaStreamTrack(String id) { this.id = id; }

    public String id() { return id; }
    public boolean enabled() { return enabled; }
    public boolean setEnabled(boolean enable) { enabled = enable; return true; }
    public void dispose() {}
}
