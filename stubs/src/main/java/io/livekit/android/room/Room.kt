// Stand-in for the LiveKit Android SDK (io.livekit:livekit-android), which is not served here: only the types and
// members the app calls. It connects to no server; no media is sent or received here.
package io.livekit.android.room

import android.content.Context
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import java.io.IOException

/** A room that never reaches a server: connect() fails, so the room stays disconnected and empty. */
class Room(val context: Context) {
    enum class State { CONNECTING, CONNECTED, DISCONNECTED, RECONNECTING }

    @Volatile
    var state: State = State.DISCONNECTED
        private set

    val localParticipant: LocalParticipant = LocalParticipant(this)
    val remoteParticipants: Map<Participant.Identity, RemoteParticipant> = emptyMap()
    val events: EventListenable<RoomEvent> = EventListenable()

    suspend fun connect(url: String, token: String) {
        state = State.CONNECTING
        state = State.DISCONNECTED
        throw IOException("LiveKit stand-in: no connection to $url in this build")
    }

    fun disconnect() {
        state = State.DISCONNECTED
    }

    fun release() = disconnect()
}
