// Stand-in for WebRTC for Android (org.webrtc, io.github.webrtc-sdk:android), which is not served here: only the
// members the app calls. No media is sent or received here.
package org.webrtc;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** Sinks are kept but never fed: no audio reaches this track. */
public class AudioTrack extends MediaStreamTrack {
    private final Set<AudioTrackSink> sinks = new CopyOnWriteArraySet<>();

    public AudioTrack(String id) { super(id); }

    public void addSink(AudioTrackSink sink) { sinks.add(sink); }
    public void removeSink(AudioTrackSink sink) { sinks.remove(sink); }
    public void setVolume(double volume) {}
}
