// Stand-in for WebRTC for Android (org.webrtc, io.github.webrtc-sdk:android), which is not served here: only the
// members the app calls. No media is sent or received here.
package org.webrtc;

public class SurfaceTextureHelper {
    /** The library's posted lambda that sets the texture size; there is no texture here. */
    public static void αμ(SurfaceTextureHelper helper, int width, int height) {}
}
