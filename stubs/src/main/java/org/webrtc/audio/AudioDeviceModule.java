// Stand-in for WebRTC for Android (org.webrtc.audio, io.github.webrtc-sdk:android), which is not served here: only
// the members the app calls. No audio is recorded or played here.
package org.webrtc.audio;

public interface AudioDeviceModule {
    void release();
}
