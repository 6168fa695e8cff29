// Stand-in for WebRTC for Android (org.webrtc, io.github.webrtc-sdk:android), which is not served here: only the
// members the app calls. No media is sent or received here.
package org.webrtc;

public class CandidatePairChangeEvent {
}
