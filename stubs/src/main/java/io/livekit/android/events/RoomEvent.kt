// Stand-in for the LiveKit Android SDK (io.livekit:livekit-android), which is not served here: only the types and
// members the app calls. No media is sent or received here.
package io.livekit.android.events

import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/** The event stream of a room (Room emits what its server reports). */
class EventListenable<T> {
    internal val mutableEvents = MutableSharedFlow<T>(extraBufferCapacity = 64)
    val events: SharedFlow<T> get() = mutableEvents
}

enum class DisconnectReason { UNKNOWN_REASON, CLIENT_INITIATED, SERVER_SHUTDOWN, JOIN_FAILURE }

sealed class RoomEvent {
    class Connected : RoomEvent()
    class Reconnecting : RoomEvent()
    class Reconnected : RoomEvent()
    class Disconnected(val error: Exception?, val reason: DisconnectReason) : RoomEvent()
    class ParticipantConnected(val participant: RemoteParticipant) : RoomEvent()
    class ParticipantDisconnected(val participant: RemoteParticipant) : RoomEvent()
    class TrackSubscribed(val track: Track, val publication: RemoteTrackPublication, val participant: RemoteParticipant) : RoomEvent()
    class TrackUnsubscribed(val trackSid: String, val track: Track, val participant: RemoteParticipant) : RoomEvent()
    class TrackStreamStateChanged(val trackPublication: TrackPublication, val streamState: Track.StreamState) : RoomEvent()
    class ActiveSpeakersChanged(val speakers: List<Participant>) : RoomEvent()
    class TrackSubscriptionFailed(val sid: String, val exception: Exception, val participant: RemoteParticipant) : RoomEvent()
}
