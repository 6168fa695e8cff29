package rtc

import io.livekit.android.room.Room

/** The SFU voice session: its own LiveKit room beside the relay room. */
class RtcSession(@JvmField val room: Room) {
    fun close() {
        runCatching { room.disconnect() }
    }
}
