// Stand-in for WebRTC for Android (org.webrtc, io.github.webrtc-sdk:android), which is not served here: only the
// members the app calls. No media is sent or received here.
package org.webrtc;

public class SurfaceViewRenderer {
    /** The library's posted lambda that applies a new frame size; nothing is rendered here. */
    public static void iу(SurfaceViewRenderer renderer, int width, int height) {}
}
