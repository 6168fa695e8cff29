// Stand-in for the LiveKit Android SDK (io.livekit:livekit-android), which is not served here: only the types and
// members the app calls. It connects to no server; no media is sent or received here.
package io.livekit.android.room.participant

import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalTrackPublication
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication

open class Participant(val identity: Identity?) {
    data class Identity(val value: String) {
        override fun toString(): String = value
    }

    open val trackPublications: Map<String, TrackPublication> = emptyMap()
}

class RemoteParticipant(identity: Identity?) : Participant(identity)

data class AudioTrackPublishDefaults(
    val audioBitrate: Int? = null,
    val dtx: Boolean = true,
    val red: Boolean = true,
    val stereo: Boolean = false,
)

/** Publishes nothing: the microphone can only be turned on in a connected room, which never happens here. */
class LocalParticipant(private val room: Room) : Participant(null) {
    var audioTrackPublishDefaults: AudioTrackPublishDefaults = AudioTrackPublishDefaults()
        private set

    override val trackPublications: Map<String, LocalTrackPublication> = emptyMap()

    fun getTrackPublication(source: Track.Source): LocalTrackPublication? =
        trackPublications.values.firstOrNull { it.source == source }

    fun setAudioTrackPublishDefaults(defaults: AudioTrackPublishDefaults) {
        audioTrackPublishDefaults = defaults
    }

    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean {
        if (!enabled) return false
        check(room.state == Room.State.CONNECTED) { "room is not connected" }
        return false
    }
}
