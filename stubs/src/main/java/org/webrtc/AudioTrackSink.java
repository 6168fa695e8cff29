// Stand-in for WebRTC for Android (org.webrtc, io.github.webrtc-sdk:android), which is not served here: only the
// members the app calls. No media is sent or received here.
package org.webrtc;

public interface AudioTrackSink {
    void onData(java.nio.ByteBuffer audioData, int bitsPerSample, int sampleRate, int numberOfChannels,
                int numberOfFrames, long absoluteCaptureTimestampMs);
}
