// Stand-in for the LiveKit Android SDK (io.livekit:livekit-android), which is not served here: only the types and
// members the app calls. No media is sent or received here.
package io.livekit.android.room.participant

import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalTrackPublication
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import java.util.concurrent.ConcurrentHashMap

open class Participant(identity: Identity?) {
    data class Identity(val value: String) {
        override fun toString(): String = value
    }

    /** The identity the server gave; the local participant gets its own when the room connects. */
    @Volatile
    var identity: Identity? = identity
        internal set

    open val trackPublications: Map<String, TrackPublication> = emptyMap()
}

class RemoteParticipant(identity: Identity?) : Participant(identity) {
    internal val publications = ConcurrentHashMap<String, RemoteTrackPublication>()
    override val trackPublications: Map<String, RemoteTrackPublication> get() = publications

    internal fun audioPublication(): RemoteTrackPublication? =
        publications.values.firstOrNull { it.source == Track.Source.MICROPHONE }
}

data class AudioTrackPublishDefaults(
    val audioBitrate: Int? = null,
    val dtx: Boolean = true,
    val red: Boolean = true,
    val stereo: Boolean = false,
)

/**
 * The phone's side of the room. Turning the microphone on publishes one microphone track (once) and enables it;
 * turning it off mutes the track (it stays published, disabled), as the SDK does. The server learns the state with
 * the room's next sync.
 */
class LocalParticipant(private val room: Room) : Participant(null) {
    var audioTrackPublishDefaults: AudioTrackPublishDefaults = AudioTrackPublishDefaults()
        private set

    private val publications = ConcurrentHashMap<String, LocalTrackPublication>()
    override val trackPublications: Map<String, LocalTrackPublication> get() = publications

    fun getTrackPublication(source: Track.Source): LocalTrackPublication? =
        trackPublications.values.firstOrNull { it.source == source }

    fun setAudioTrackPublishDefaults(defaults: AudioTrackPublishDefaults) {
        audioTrackPublishDefaults = defaults
    }

    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean {
        var pub = getTrackPublication(Track.Source.MICROPHONE)
        if (enabled) {
            check(room.state == Room.State.CONNECTED) { "room is not connected" }
            if (pub == null) {
                val sid = "TR_" + (identity?.value ?: "local")
                pub = LocalTrackPublication(sid, Track.Source.MICROPHONE,
                    LocalAudioTrack("microphone", livekit.org.webrtc.AudioTrack(sid)))
                publications[sid] = pub
            }
            room.startCapture()
        }
        pub?.track?.rtcTrack?.setEnabled(enabled)
        room.syncNow()
        return true
    }

    /** The room disconnected: its tracks are unpublished. */
    internal fun unpublishAll() {
        for (pub in publications.values) pub.track?.rtcTrack?.setEnabled(false)
        publications.clear()
    }
}
