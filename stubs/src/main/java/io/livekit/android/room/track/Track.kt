// Stand-in for the LiveKit Android SDK (io.livekit:livekit-android), which is not served here: only the types and
// members the app calls. No media is sent or received here.
package io.livekit.android.room.track

import io.livekit.android.audio.AudioBufferCallback
import livekit.org.webrtc.AudioTrackSink
import livekit.org.webrtc.MediaStreamTrack

abstract class Track(val name: String, open val rtcTrack: MediaStreamTrack) {
    enum class Source { CAMERA, MICROPHONE, SCREEN_SHARE, UNKNOWN }
    enum class StreamState { ACTIVE, PAUSED, UNKNOWN }
}

abstract class AudioTrack(name: String, override val rtcTrack: livekit.org.webrtc.AudioTrack) : Track(name, rtcTrack) {
    fun addSink(sink: AudioTrackSink) = rtcTrack.addSink(sink)
    fun removeSink(sink: AudioTrackSink) = rtcTrack.removeSink(sink)
}

class LocalAudioTrack(name: String, rtcTrack: livekit.org.webrtc.AudioTrack) : AudioTrack(name, rtcTrack) {
    /** Held only: no captured buffer reaches it here. */
    @Volatile
    var audioBufferCallback: AudioBufferCallback? = null
        private set

    fun setAudioBufferCallback(callback: AudioBufferCallback?) {
        audioBufferCallback = callback
    }
}

class RemoteAudioTrack(name: String, rtcTrack: livekit.org.webrtc.AudioTrack) : AudioTrack(name, rtcTrack)

open class TrackPublication(val sid: String, val source: Track.Source, open val track: Track?)

class LocalTrackPublication(sid: String, source: Track.Source, track: Track?) : TrackPublication(sid, source, track)

class RemoteTrackPublication(sid: String, source: Track.Source, track: Track?) : TrackPublication(sid, source, track) {
    @Volatile
    var subscribed: Boolean = false
        private set

    fun setSubscribed(subscribed: Boolean) {
        this.subscribed = subscribed
    }
}
