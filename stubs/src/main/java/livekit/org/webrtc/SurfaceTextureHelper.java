// Stand-in for the WebRTC copy bundled with the LiveKit Android SDK (livekit.org.webrtc,
// io.github.webrtc-sdk:android-prefixed), which is not served here: only the members the app calls. No media is sent
// or received here.
package livekit.org.webrtc;

public class SurfaceTextureHelper {
    /** The library's posted lambda that sets the texture size; there is no texture here. */
    public static void γ(SurfaceTextureHelper helper, int width, int height) {}
}
