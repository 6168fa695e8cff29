// Stand-in for the WebRTC copy bundled with the LiveKit Android SDK (livekit.org.webrtc,
// io.github.webrtc-sdk:android-prefixed), which is not served here: only the members the app calls. No media is sent
// or received here.
package livekit.org.webrtc;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** Sinks are kept but never fed: no audio reaches this track. */
public class AudioTrack extends MediaStreamTrack {
    private final Set<AudioTrackSink> sinks = new CopyOnWriteArraySet<>();

    public AudioTrack(String id) { super(id); }

    public void addSink(AudioTrackSink sink) { sinks.add(sink); }
    public void removeSink(AudioTrackSink sink) { sinks.remove(sink); }
}
