// Stand-in for WebRTC for Android (org.webrtc, io.github.webrtc-sdk:android), which is not served here: only the
// members the app calls. No media is sent or received here.
package org.webrtc;

public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
